package com.app.knowme.callbacks;

public interface CallBacks {
    //define callback interface
    interface NfcCallBack {
        /**
         * id is the user id read from the tag's link, tagId the tag's serial number in hex and
         * text the tag's whole content.
         */
        void call(String id,String tagId,String text);
    }
}
