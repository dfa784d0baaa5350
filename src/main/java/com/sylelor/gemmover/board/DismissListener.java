/*
 * Closes a dialog whenever any of its buttons is clicked; GemBoard sets it as the OK button of its
 * gem info dialog.
 */
package com.sylelor.gemmover.board;

import android.content.DialogInterface;

/**
 * Custom on click lister for the dialog.
 * 
 */
class DismissListener implements DialogInterface.OnClickListener {

    final GemBoard board;

    DismissListener(GemBoard board) {
        this.board = board;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
}
