package g2;

/** Stand-in for kotlinx.coroutines' CoroutineExceptionHandler type. */
public interface f_2 {
}
