// Stand-in for Hyphenate's message body base (io.hyphenate chat SDK is not served here).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
