/*
 * Builds the theme picker sheet: show makes a column, fill arranges the presets listed in
 * ThemePresets.VISIBLE into rows of equal-width tiles, and tile builds each card from a full-size
 * preview with a name strip along the bottom. Tapping a card applies that preset, closes the
 * active sheet if there is one, then refreshes the activity's appearance.
 */
package chat.oldy;

import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The column count comes from DeviceUi.width: 4 at 900 or more, 3 at 600 or more, otherwise 2; for
 * example, 7 visible presets in 3 columns give rows of 3, 3 and 1, and the last row gets two empty
 * cells. Tiles are indexed by preset id (VISIBLE[item]), not by grid position. A selected preset's
 * name gets a check mark. Tiles are 210 dp tall on TV and 246 dp elsewhere, with corners clipped
 * to a 17 dp radius.
 */
final class WallpaperPicker { static View tile(MainActivity activity, int i, Runnable action) { FrameLayout tile=new FrameLayout(activity); tile.setTag("theme-preset-"+i); tile.setContentDescription(ThemePresets.NAMES[i]); tile.setSelected(ThemePresets.selected(activity,i)); ThemePreview preview=new ThemePreview(activity,i); preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); tile.addView(preview,new FrameLayout.LayoutParams(-1,-1)); TextView label=activity.label((tile.isSelected()?"✓ ":"")+ThemePresets.NAMES[i],14,ThemePresets.text(i)); label.setTypeface(null,Typeface.BOLD); label.setGravity(Gravity.CENTER); label.setPadding(activity.dp(6),activity.dp(8),activity.dp(6),activity.dp(8)); label.setBackgroundColor(ThemePresets.COLORS[i][2]); tile.addView(label,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); tile.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),activity.dp(17));}}); tile.setClipToOutline(true); tile.setFocusable(true); tile.setOnClickListener(v->action.run()); return tile; } static void fill(MainActivity activity, LinearLayout body) { body.setTag("theme-grid-40"); int columns=DeviceUi.width(activity)>=900?4:DeviceUi.width(activity)>=600?3:2; for(int start=0;start<ThemePresets.VISIBLE.length;start+=columns){ LinearLayout row=activity.row(); for(int item=start;item<Math.min(start+columns,ThemePresets.VISIBLE.length);item++){final int preset=ThemePresets.VISIBLE[item]; View tile=tile(activity,preset,()->{ThemePresets.apply(activity,preset); if(activity.activeSheet!=null)activity.activeSheet.dismiss(); activity.refreshAppearance();}); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,activity.dp(DeviceUi.tv(activity)?210:246),1); params.setMargins(activity.dp(4),activity.dp(5),activity.dp(4),activity.dp(5)); row.addView(tile,params);} /* pad the last row with empty cells so tiles keep equal widths */ while(row.getChildCount()<columns)row.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1)); body.addView(row);} } static void show(MainActivity activity) { LinearLayout body=activity.col(); fill(activity,body); activity.sheet("Темы",body); } }
