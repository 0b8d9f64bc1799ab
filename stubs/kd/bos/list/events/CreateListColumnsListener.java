// Stand-in for the platform: hears a list creating its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
