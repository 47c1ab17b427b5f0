/*
 * Declares only a callback interface whose single method receives one boolean flag.
 */
package com.syletia.jhbfh.tools;

public class EditTextTools {

    public interface CallBackMeans {
        void getEditText(boolean editTextNull);
    }
}
