package details;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the play-services result details a result parcel carries: a message text. */
public final class ResultDetails implements Parcelable {
    public static final Parcelable.Creator<ResultDetails> CREATOR = new Parcelable.Creator<ResultDetails>() {
        @Override
        public ResultDetails createFromParcel(Parcel parcel) {
            return new ResultDetails(parcel.readString());
        }

        @Override
        public ResultDetails[] newArray(int size) {
            return new ResultDetails[size];
        }
    };

    public final String message;

    public ResultDetails(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(message);
    }
}
