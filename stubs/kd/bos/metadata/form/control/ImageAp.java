// Stand-in for the platform: image metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ImageAp extends ControlAp {
    public void setImageKey(String imageKey) {
        put("imageKey", imageKey);
    }
}
