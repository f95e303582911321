/*
 * Runnable that closes the getting-info dialog on the owner and shows a long toast saying that
 * track info could not be obtained.
 */
package com.bratania.inc.gema.takbir2018;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio329134 owner;

    TrackInfoFailedRunnable(Audio329134 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio329134.DIALOG_GETTING_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
