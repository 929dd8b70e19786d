// Stand-in for Hyphenate's image body (io.hyphenate chat SDK is not served here): the picture's
// local file (nothing is uploaded).
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMMessageBody {
    private final File file;

    public EMImageMessageBody(File file) {
        this.file = file;
    }

    public String getLocalUrl() {
        return file.getAbsolutePath();
    }
}
