/*
 * Callback that receives a Task once it has completed.
 */
package com.cytavex.android.wizard.thirdappinstall;

public interface OnTaskCompleteListener {
    public void onTaskComplete(Task task);
}
