package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.service.quicksettings.TileService;

import com.renleto.nexus_engine.NexusTileService;

public final class SharedUtils {
    /** Asks Android to refresh the quick settings tile, which then reads the connected flag. */
    public static void requestTileRefresh(Context context) {
        TileService.requestListeningState(context, new ComponentName(context, NexusTileService.class));
    }

    // Stand-ins for a library's parcel header helpers: a header int (size << 16 | id), with the
    // size of an object header filled in by finishHeader.
    public static int beginHeader(int id, Parcel parcel) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        parcel.writeInt((size << 16) | id);
    }

    public static void finishHeader(int start, Parcel parcel) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
