/*
 * Supplies the rows of a widget's list. Each list gets a Factory bound to one widget id. The
 * Factory loads items with OldiWidgets.data from that widget's config and builds each row with
 * OldiWidgets.row.
 */
package chat.oldy;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public final class OldiWidgetRows extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without a widget id gives -1, which the bound check rejects, so that list
        // stays empty.
        return new Factory(getApplicationContext(), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
    static final class Factory implements RemoteViewsFactory {
        final Context context; final int id; OldiWidgets.Data data = new OldiWidgets.Data();
        Factory(Context context, int id) { this.context = context; this.id = id; }
        public void onCreate() { onDataSetChanged(); }
        /**
         * The list is replaced as a whole on each reload. An unbound id gets an empty Data, so
         * getCount returns 0.
         */
        public void onDataSetChanged() {
            data = OldiWidgets.bound(context, id) ? OldiWidgets.data(context, OldiWidgets.config(context, id)) : new OldiWidgets.Data();
        }
        public void onDestroy() { data.items.clear(); }
        public int getCount() { return data.items.size(); }
        public RemoteViews getViewAt(int position) {
            // Positions outside the current list return null instead of throwing.
            if (position < 0 || position >= getCount()) return null;
            return OldiWidgets.row(context, data.items.get(position));
        }
        public RemoteViews getLoadingView() { return null; }
        public int getViewTypeCount() { return 1; }
        /**
         * Row ids come from OldiWidgets.stableId of the item's id, which keeps rows steady across
         * reloads; a position out of range is returned as its own id.
         */
        public long getItemId(int position) { return position < 0 || position >= getCount() ? position : OldiWidgets.stableId(data.items.get(position).id); }
        public boolean hasStableIds() { return true; }
    }
}
