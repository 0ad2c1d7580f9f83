/*
 * Builds parts of the main screen inside MainActivity: a home button that returns to the chat
 * list, and a services page of tappable tiles in a two-column grid, with the menu entry handed to
 * SettingsHome.
 */
package chat.oldy;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NavigationPages {
static void menu(MainActivity a){SettingsHome.show(a);}
static void home(MainActivity a){
        TextView home=a.button("⌂  Главная",false,a::chats);
        home.setContentDescription("Главная — чаты и YouTube"); home.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
        a.root.addView(home,new LinearLayout.LayoutParams(-1,a.dp(44)));
}


/**
 * Adds one vertical tile to the grid, holding an icon, a bold title and a subtitle capped at two
 * lines, with the title as its accessibility label.
 */
static void card(MainActivity a,GridLayout g, String icon,String title,String sub,Runnable act){
        LinearLayout c=a.col(); a.pad(c,12); c.setBackground(a.glass(19));
        UiIcon iv=new UiIcon(a,icon,a.GREEN); iv.setFocusable(false);
        c.addView(iv,new LinearLayout.LayoutParams(a.dp(31),a.dp(31))); a.space(c,8);
        TextView t=a.label(title,17,a.TEXT); t.setTypeface(null,Typeface.BOLD); c.addView(t); a.space(c,4);
        TextView s=a.label(sub,12,a.MUTED); s.setMaxLines(2); c.addView(s);
        c.setContentDescription(title);
        // Any open sheet is dismissed before the action runs.
        c.setOnClickListener(v->{if(a.activeSheet!=null)a.activeSheet.dismiss();act.run();});
        // Width 0 with a column weight of 1 lets the two columns split the grid width evenly; each
        // tile is 128 dp tall with 3 dp margins.
        GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.height=a.dp(128); lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);
        lp.setMargins(a.dp(3),a.dp(3),a.dp(3),a.dp(3)); g.addView(c,lp);
}

static void services(MainActivity a){
        a.base("services"); a.title("Возможности",a::chats);
        ScrollView sv=new RefreshScrollView(a); GridLayout g=new GridLayout(a); g.setColumnCount(2); sv.addView(g);
        // Height 0 with weight 1 gives the scroll view whatever height the root has left.
        a.root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        card(a,g,"mic","Аудиомастерская","Запись и обработка",()->a.startActivity(new Intent(a,AudioLabActivity.class)));
        card(a,g,"chat","Создать группу","Общение своим кругом",()->a.createRoom("group"));
        card(a,g,"chat","Создать канал","Публикации и аудитория",()->a.createRoom("channel"));
        card(a,g,"star","Капсула дня","Мысли и планы",a::capsule);
        card(a,g,"contacts","Пульс общения","Ваш ритм общения",a::conversationStats);
        card(a,g,"star","Парные символы","Мини-игра на память",()->MiniTools.memory(a));
        SideNavigation.navigation(a,-1);
}

}
