/*
 * Action that keeps a string and whose run only calls ErrorReporter.syncNoOp.
 */
package com.elvovia.ad;

/**
 * 文字列しか受け取らないアクション
 */

final class StringAction implements Action {
    StringAction(String value) {
        this.value = value;
    }

    @Override
    public final void run() {
        ErrorReporter.syncNoOp();
    }

    private /* non final */ String value;
}
