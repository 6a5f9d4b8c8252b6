// Stand-in for the PDF SDK's exception (the PDF renderer SDK is not served by any registry).
package com.zaltero.sdk;

public class PDFException extends Exception {
    public static final int e_ErrFile = 1;
    public static final int e_ErrFormat = 2;
    public static final int e_ErrParam = 8;

    private final int lastError;

    public PDFException(int lastError, String message) {
        super(message);
        this.lastError = lastError;
    }

    public int getLastError() {
        return lastError;
    }
}
