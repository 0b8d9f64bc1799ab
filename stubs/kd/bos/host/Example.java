// Stand-in for the platform: example main; loads the sample data, opens a form through the host and prints what the view recorded.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FormMeta;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.Store;

/**
 * Usage: Example formId [pk-or-resultid] [sample-data.json]. A bill opens the stored record with that primary key;
 * another form gets it as its "resultid" custom param. The data file defaults to stubs/sample-data.json.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: Example <formId> [pk or resultid] [data file]; forms: " + EntityMetadataCache.getFormIds());
            return;
        }
        Store.load(readData(args.length > 2 ? args[2] : "stubs/sample-data.json"));
        String formId = args[0];
        FormMeta meta = EntityMetadataCache.getFormMeta(formId);
        FormView view;
        if (meta != null && "bill".equals(meta.kind())) {
            view = Host.openBill(formId, args.length > 1 ? Long.valueOf(args[1]) : null);
        } else {
            Map<String, Object> params = new HashMap<>();
            if (args.length > 1) {
                params.put("resultid", Long.valueOf(args[1]));
            }
            view = Host.open(formId, params);
        }
        print(view, "");
    }

    private static String readData(String file) throws IOException {
        Path path = Path.of(file);
        if (Files.exists(path)) {
            return Files.readString(path, StandardCharsets.UTF_8);
        }
        try (InputStream in = Example.class.getResourceAsStream("/sample-data.json")) {
            if (in == null) {
                throw new IOException("no data file " + file);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void print(FormView view, String indent) {
        System.out.println(indent + "form " + view.getFormId() + " (" + view.getKind()
                + (view.getEntity() == null ? "" : ", " + view.getEntity()) + ")" + (view.isOpened() ? "" : " NOT OPENED")
                + (view.isClosed() ? " closed" : ""));
        String in = indent + "  ";
        view.getNotifications().forEach(n -> System.out.println(in + "notification " + n));
        if (!view.getVisibleStates().isEmpty()) {
            System.out.println(in + "visible " + view.getVisibleStates());
        }
        if (!view.getEnabledStates().isEmpty()) {
            System.out.println(in + "enabled " + view.getEnabledStates());
        }
        if (view.getModel() != null && view.isOpened()) {
            System.out.println(in + "values " + view.getModel().getDataEntity());
        }
        if (!view.getFilterColumns().isEmpty()) {
            System.out.println(in + "filter columns " + view.getFilterColumns());
        }
        BillList list = (BillList) view.getControls().get("billlistap");
        if (list != null && list.getEntityId() != null) {
            System.out.println(in + "list of " + list.getEntityId() + ", filters " + list.getLastFilters());
            List<Map<String, Object>> rows = list.getShownValues();
            for (int i = 0; i < rows.size(); i++) {
                System.out.println(in + "  row " + list.getRowIds().get(i) + " " + rows.get(i));
            }
        }
        view.getMetadataUpdates().forEach(u -> System.out.println(in + "metadata " + u.getKey() + " " + u.getValue()));
        if (!view.getUpdatedViews().isEmpty()) {
            System.out.println(in + "updated views " + view.getUpdatedViews());
        }
        view.getUrls().forEach(u -> System.out.println(in + "url " + u));
        view.getClientProxy().getActions().forEach(a -> System.out.println(in + "client action " + a));
        view.getReturnedData().forEach(d -> System.out.println(in + "returned " + d));
        view.getConfirms().forEach(c -> System.out.println(in + "confirm " + c.message));
        if (!view.getPageCacheValues().isEmpty()) {
            System.out.println(in + "page cache " + view.getPageCacheValues());
        }
        for (FormView child : view.getShownForms()) {
            System.out.println(in + "shown (" + child.getFormShowParameter().getOpenStyle().getShowType() + ") "
                    + child.getFormShowParameter().getCustomParams());
            print(child, in + "  ");
        }
    }
}
