// Stand-in for the PDF SDK's progressive task (the PDF renderer SDK is not served by any registry).
// resume() runs the whole task at once: it returns 2 (finished), or 0 when the task failed.
package com.zaltero.sdk.common;

import com.zaltero.sdk.PDFException;

public class Progressive {
    public static final int e_Error = 0;
    public static final int e_ToBeContinued = 1;
    public static final int e_Finished = 2;

    private Runnable task;
    private int state = e_ToBeContinued;

    public Progressive(Runnable task) {
        this.task = task;
    }

    public int resume() throws PDFException {
        if (state == e_ToBeContinued) {
            try {
                if (task != null) {
                    task.run();
                }
                state = e_Finished;
            } catch (RuntimeException e) {
                state = e_Error;
            }
        }
        return state;
    }

    public void delete() {
        task = null;
    }
}
