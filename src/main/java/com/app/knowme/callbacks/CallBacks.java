package com.app.knowme.callbacks;

public interface CallBacks {
    //define callback interface
    interface NfcCallBack {
        /**
         * Cost and timeStamp arrive as String, like id, not as numbers.
         */
        void call(String id,String cost,String timeStamp);
    }
}
