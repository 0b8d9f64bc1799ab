// Stand-in for the platform: the button a user chose in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
