package com.quatavan;

/**
 * Dialog counterpart of ProgressFragment. ProgressFragment is itself a DialogFragment, so this
 * only names the role: shown with show() it is a dialog, added to a container a plain fragment.
 */
public abstract class DialogFragmentWithProgress extends ProgressFragment {
}
