/*
 * Builds the whole interface in code and assembles a plain-text diagnostic report. The text,
 * button, card and sidebar helpers all size themselves through dp and scaledSp, which apply the
 * stored ui_scale preference and, when Ex5Session reports enabled, a screen-width factor. They
 * read the theme colour fields (background, foreground, muted, cardColor) and the prefs and root
 * fields, so these must be set before any view is built. The report collects build, display,
 * preference, running-service, reflection and permission data, then adds package details for every
 * app named by the presets or the last split. Labels and icons are looked up in the apps list,
 * with fallbacks when a package is missing.
 */
package ru.talritec;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
    private static final int ACCENT=Color.rgb(100,166,255);
    /**
     * Indexed in parallel with SETTINGS_TABS in addMainMenu, so this array needs at least as many
     * entries as there are tabs.
     */
    private static final int[] SETTINGS_ICONS={R.drawable.ic_settings_view,R.drawable.ic_settings_bar,
        R.drawable.ic_settings_power,R.drawable.ic_settings_contact,R.drawable.ic_settings_backup,
        R.drawable.ic_settings_view};
    private int background;
    private int cardColor;
    private int currentLayout;
    private int foreground;
    private boolean lightTheme;
    /**
     * Sidebar scroll offset that is kept while the sidebar is rebuilt. addMainMenu restores it and
     * then keeps it updated.
     */
    private int mainMenuScrollY;
    private int muted;
    private SharedPreferences prefs;
    private LinearLayout root;
    /**
     * Written by a sidebar click just before showSettings(0) is called.
     */
    private int settingsTab;
    /**
     * Only source for appByPackage, so every label and icon lookup depends on what has been loaded
     * into this list.
     */
    private final List<AppItem> apps=new ArrayList<>();
    private final List<Preset> presets=new ArrayList<>();
    private final List<Object> activeHosts=new ArrayList<>();
    private String lastThirdPackage="";
    /**
     * Default second ratio until another value is assigned. Only reported here.
     */
    private int secondRatio=50;
    private String splitBarsGuardStatus="Not started";
    private String liveDragStatus="No attempts";
    private boolean splitShowing=false;
    private String lastAttempt="Ещё не запускалось";
    private String lastLeftPackage="";
    private String lastRightPackage="";

    /**
     * Immutable package, label and icon triple. The icon may be null, which appIcon handles.
     */
    static class AppItem {
        final String pkg,label; final Drawable icon;
        AppItem(String p,String l,Drawable i){pkg=p;label=l;icon=i;}
    }

    /**
     * Sections appear in a fixed order, and lastAttempt is printed twice: once in the summary and
     * once under [TalriTec]. prefs must already be initialised because several lines read from
     * it.
     */
    private String buildDiagnosticReport() {
        StringBuilder d=new StringBuilder();
        d.append("TalriTec ").append(appVersion()).append(" · Диагностика\n");
        // Locale.US keeps the digits ASCII whatever the device locale is. Z prints a numeric
        // offset such as +0300.
        d.append("Дата · ").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US).format(new Date())).append("\n\n");
        d.append("Работа TalriTec\n").append(lastAttempt).append("\n\n");
        d.append("ГУ и приложение\n");
        d.append("[OS]\n");
        d.append("Android release: ").append(Build.VERSION.RELEASE).append('\n');
        d.append("API level: ").append(Build.VERSION.SDK_INT).append('\n');
        d.append("Security patch: ").append(Build.VERSION.SECURITY_PATCH).append('\n');
        d.append("Build fingerprint: ").append(Build.FINGERPRINT).append('\n');
        d.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        d.append("Brand: ").append(Build.BRAND).append('\n');
        d.append("Model: ").append(Build.MODEL).append('\n');
        d.append("Device: ").append(Build.DEVICE).append('\n');
        d.append("Product: ").append(Build.PRODUCT).append('\n');
        d.append("Hardware: ").append(Build.HARDWARE).append('\n');
        d.append("Locale: ").append(Locale.getDefault()).append('\n');
        Display display=getWindowManager().getDefaultDisplay();
        // getRealMetrics reports the full physical resolution, including areas taken by system
        // bars.
        DisplayMetrics real=new DisplayMetrics(); display.getRealMetrics(real);
        d.append("\n[Display]\n");
        d.append("Display id: ").append(display.getDisplayId()).append('\n');
        d.append("Real resolution: ").append(real.widthPixels).append('x').append(real.heightPixels).append('\n');
        d.append("Density: ").append(real.densityDpi).append(" dpi (scale ").append(real.density).append(")\n");
        d.append("Rotation: ").append(display.getRotation()).append('\n');
        d.append("\n[GalaxySplit]\n");
        d.append("Version: ").append(appVersion()).append('\n');
        d.append("Target SDK: ").append(getApplicationInfo().targetSdkVersion).append('\n');
        d.append("Process UID: ").append(android.os.Process.myUid()).append('\n');
        d.append("Last split attempt: ").append(lastAttempt).append('\n');
        d.append("Last left package: ").append(lastLeftPackage).append('\n');
        d.append("Last right package: ").append(lastRightPackage).append('\n');
        d.append("Divider width: ").append(prefs.getInt("divider_width",64)).append(" dp\n");
        // %08X prints the ARGB int as eight hex digits. The default ACCENT rgb(100,166,255) with
        // full alpha prints as #FF64A6FF.
        d.append("Divider color: ").append(String.format(Locale.US,"#%08X",prefs.getInt("divider_color",ACCENT))).append('\n');
        d.append("\n[Background work]\n");
        d.append("Process PID: ").append(android.os.Process.myPid()).append('\n');
        d.append("Notification enabled: ").append(prefs.getBoolean("background_notification",false)).append('\n');
        d.append("Last boot action: ").append(prefs.getString("background_last_boot_action","Not received")).append('\n');
        d.append("Last boot time (epoch ms): ").append(prefs.getLong("background_last_boot_time",0)).append('\n');
        d.append("Split showing: ").append(splitShowing).append('\n');
        // The label and the value both come from the same Ex5Session.enabled check, so they always
        // match each other.
        d.append(Ex5Session.enabled(this)?"EX5 return mode: ":"Background split mode: ").append(Ex5Session.enabled(this)?ex5ReturnMode():backgroundSplitMode()).append('\n');
        try{
            ActivityManager movementAm=getSystemService(ActivityManager.class);
            boolean notificationServiceRunning=false;
            // Scans at most 100 running services and compares each class name with
            // BackgroundNotificationService. If nothing matches, the "not running" line is written
            // instead.
            for(ActivityManager.RunningServiceInfo service:movementAm.getRunningServices(100))
                if(BackgroundNotificationService.class.getName().equals(service.service.getClassName())){
                    notificationServiceRunning=true;
                    d.append("Notification service PID: ").append(service.pid)
                        .append("\nNotification service foreground: ").append(service.foreground).append('\n');
                }
            if(!notificationServiceRunning)d.append("Notification service: not running\n");
        }catch(RuntimeException error){d.append("Notification service check: ").append(shortError(error)).append('\n');}
        d.append("\n[System bars guard]\n").append(splitBarsGuardStatus).append('\n');
        d.append("\n[Live resizing]\n").append(liveDragStatus).append('\n');
        d.append("\n[Three windows]\n");
        d.append("Third source: ").append(lastThirdPackage).append('\n');
        d.append("Layout: ").append(currentLayout).append('\n');
        d.append("Second ratio: ").append(secondRatio).append('\n');
        d.append("Host count: ").append(activeHosts.size()).append('\n');

        d.append("\n[System bars during last split]\n")
                .append(prefs.getString("last_split_system_bars","No sample yet")).append('\n');
        d.append("\n[ActivityView]\nClass load: ");
        // Probes the class, its Context constructor and startActivity(Intent) by reflection.
        // Throwable is caught so that linkage errors are also reported instead of crashing.
        try{Class<?> avc=Class.forName("android.app.ActivityView");d.append("available (").append(avc.getName()).append(")");d.append("\nConstructor(Context): ").append(avc.getConstructor(Context.class).toGenericString());d.append("\nstartActivity(Intent): ").append(avc.getMethod("startActivity",Intent.class).toGenericString());}
        catch(Throwable t){d.append("unavailable: ").append(errorChain(t));}
        // Each permission is checked on its own, and permissionState turns any failure into text.
        for(String permission:new String[]{"android.permission.INJECT_EVENTS","android.permission.INTERNAL_SYSTEM_WINDOW","android.permission.ACTIVITY_EMBEDDING","android.permission.MANAGE_ACTIVITY_TASKS","android.permission.START_ANY_ACTIVITY","android.permission.ADD_TRUSTED_DISPLAY"}){
            d.append("\nPermission ").append(permission).append(": ").append(permissionState(permission));
        }
        d.append("\n\n[Preset apps]\n");
        // LinkedHashSet removes duplicates while keeping first-seen order. Presets A+B and A+C
        // followed by last-left A list A, B and C once each.
        Set<String> packages=new LinkedHashSet<>();
        for(Preset p:presets){Collections.addAll(packages,p.left,p.right,p.third);}
        // Removing "" drops empty slots, such as a preset without a third app or a split that has
        // not run yet.
        Collections.addAll(packages,lastLeftPackage,lastRightPackage,lastThirdPackage);packages.remove("");
        // Reached only when no preset or recent split names any package.
        if(packages.isEmpty()){d.append("No apps selected yet\n");}
        for(String pkg:packages)appendPackageInfo(d,pkg);
        d.append("\n[Presets]\n");
        for(Preset p:presets){
            d.append(p.name).append(" | ").append(p.left).append(" + ").append(p.right);
            // Layout and secondRatio only matter for three-app presets, so they are printed only
            // when a third package is set.
            if(!p.third.isEmpty())d.append(" + ").append(p.third).append(" | layout=").append(p.layout).append(" | secondRatio=").append(p.secondRatio);
            d.append(" | ratio=").append(p.ratio).append(" | systemBars=").append(systemBarsModeName(p.systemBarsMode)).append('\n');
        }
        d.append("\nNo serial number or Android ID collected.\n");
        return d.toString();
    }
    /**
     * Reports the result as text and never throws, so one failing check cannot stop the report.
     */
    private String permissionState(String permission){
        try{return checkCallingOrSelfPermission(permission)==PackageManager.PERMISSION_GRANTED?"GRANTED":"not granted";}catch(Throwable t){return "check failed: "+shortError(t);}
    }
    /**
     * Returns "unknown" when the lookup fails. addSettingsBrand tests for that exact string to
     * hide the version.
     */
    private String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return "unknown";}}
    /**
     * Writes one line per package. The label comes from the apps list, not from PackageManager. A
     * failed getApplicationInfo ends the line with "unavailable", while a failed version lookup is
     * skipped without a mark.
     */
    private void appendPackageInfo(StringBuilder d,String p){
        PackageManager pm=getPackageManager();d.append("- ").append(p).append(" | ").append(appLabel(p));
        try{ApplicationInfo ai=pm.getApplicationInfo(p,0);d.append(" | targetSdk=").append(ai.targetSdkVersion);try{PackageInfo pi=pm.getPackageInfo(p,0);d.append(" | version=").append(pi.versionName);}catch(Exception ignore){}
            // Each step is null-guarded, so a package without a launch intent or resolvable
            // activity simply gets no activity details.
            Intent launcher=pm.getLaunchIntentForPackage(p);ResolveInfo resolve=launcher==null?null:pm.resolveActivity(launcher,0);ActivityInfo ax=resolve==null?null:resolve.activityInfo;
            if(ax!=null){
                d.append(" | activity=").append(ax.name).append(" | exported=").append(ax.exported);
                // Hidden ActivityInfo members are read by reflection; they may be absent on this build
                try{Field f=ActivityInfo.class.getField("resizeMode");d.append(" | resizeMode=").append(f.getInt(ax));}catch(Throwable t){d.append(" | resizeMode=not exposed");}
                // FLAG_ALLOW_EMBEDDED is a static field, so it is read with get(null) and then
                // tested as a bit against the launcher activity's flags.
                try{Field f=ActivityInfo.class.getField("FLAG_ALLOW_EMBEDDED");int flag=(Integer)f.get(null);d.append(" | allowEmbeddedFlag=").append((ax.flags&flag)!=0);}catch(Throwable t){d.append(" | allowEmbeddedFlag=not exposed");}
            }
        }catch(Exception e){d.append(" | unavailable: ").append(shortError(e));}
        // Ends the line even when the package lookup failed, so every package gets exactly one
        // line.
        d.append('\n');
    }

    /**
     * Linear search that returns the first match, or null when the package is not in apps.
     */
    private AppItem appByPackage(String pkg){
        for(AppItem app:apps) if(app.pkg.equals(pkg)) return app;
        return null;
    }
    /**
     * The two camera pseudo-packages get a bundled drawable tinted with the current foreground
     * colour. mutate keeps that tint off other uses of the same resource.
     */
    private Drawable appIcon(AppItem app){
        if(app!=null&&SideCameraActivity.isCamera(app.pkg)){
            Drawable camera=getDrawable("ru.talritec.camera.left".equals(app.pkg)
                ?R.drawable.ic_camera_left
                :R.drawable.ic_camera_right).mutate();
            camera.setTint(foreground); return camera;
        }
        if(app==null||app.icon==null) return null;
        Drawable.ConstantState state=app.icon.getConstantState();
        // A new drawable from the constant state lets the same cached icon appear in several views
        // at once. Without a constant state, the icon is reloaded from PackageManager.
        if(state!=null) return state.newDrawable(getResources()).mutate();
        try{return getPackageManager().getApplicationIcon(app.pkg);}
        catch(PackageManager.NameNotFoundException ignored){return null;}
    }
    private ImageView iconView(String pkg,int size){
        ImageView icon=new ImageView(this);icon.setImageDrawable(appIcon(appByPackage(pkg)));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(size),dp(size)));return icon;
    }
    /**
     * Falls back to a fixed text when the package is not in apps, for example after it was
     * uninstalled.
     */
    private String appLabel(String p){AppItem a=appByPackage(p);return a==null?"Приложение недоступно":a.label;}
    /**
     * Keeps a ratio within 20..80, so 95 becomes 80 and 5 becomes 20.
     */
    private int clampRatio(int r){return Math.max(20,Math.min(80,r));}
    /**
     * Stored width clamped to 8..96 with a default of 64. The diagnostic report prints the raw
     * unclamped preference instead.
     */
    private int dividerWidthDp(){return Math.max(8,Math.min(96,prefs.getInt("divider_width",64)));}
    private int uiScale(){return prefs.getInt("ui_scale",120);}
    /**
     * Result is ui_scale percent times value. With ui_scale 120 and value 18 that gives 21.6. When
     * EX5 is enabled, a 2560 px wide screen multiplies by 2560/1920 (about 1.33), giving 28.8.
     * Widths under 1920 never shrink the size.
     */
    private float scaledSp(int value){
        float ex5Scale=Ex5Session.enabled(this)?
            Math.max(1f,getResources().getDisplayMetrics().widthPixels/1920f):1f;
        return uiScale()*value/100f*ex5Scale;
    }
    /**
     * Plain density conversion that ignores ui_scale and the EX5 factor.
     */
    private int deviceDp(int value){
        return Math.round(value*getResources().getDisplayMetrics().density);
    }
    /**
     * Applies the user scale before density. dp(26) with ui_scale 120 and density 2 gives 26*1.2*2
     * = 62.4, rounded to 62 px.
     */
    private int dp(int v){return Math.round(scaledSp(v)*getResources().getDisplayMetrics().density);}

    private LinearLayout base(){
        LinearLayout l=vertical();
        l.setPadding(dp(26),dp(20),dp(26),dp(20));
        return l;
    }
    /**
     * Replaces the whole content view on every call. The background view is added first, so it
     * draws beneath the content.
     */
    private void setCockpitContent(LinearLayout content){
        android.widget.FrameLayout screen=new android.widget.FrameLayout(this);
        screen.setBackgroundColor(background);
        screen.addView(new CockpitBackground(this,background,lightTheme),
            new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        screen.addView(content,new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screen);
    }

    /**
     * When a version is known, it is appended after the name at 56% size in the muted colour. The
     * span runs from the end of the name to the end of the label.
     */
    private void addSettingsBrand(LinearLayout menu){
        TextView brand=text("TalriTec",28,true); String version=appVersion();
        if(!TextUtils.isEmpty(version)&&!"unknown".equals(version)){
            String name="TalriTec  ";
            SpannableString label=new SpannableString(name+version);
            label.setSpan(new RelativeSizeSpan(.56f),name.length(),label.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(new ForegroundColorSpan(muted),name.length(),label.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            brand.setText(label);
        }
        brand.setPadding(dp(28),0,dp(4),0);brand.setCompoundDrawablePadding(dp(14));
        // setCompoundDrawablesRelative uses the drawable's bounds as they are, so the icon needs
        // explicit bounds or it would have no size.
        Drawable icon=getDrawable(R.mipmap.ic_galaxy_split);icon.setBounds(0,0,dp(44),dp(44));
        brand.setCompoundDrawablesRelative(icon,null,null,null);menu.addView(brand,new LinearLayout.LayoutParams(-1,dp(84)));
    }

    /**
     * The active entry is marked selected and coloured with the accent. An icon id of 0 means the
     * entry has no icon.
     */
    private TextView settingsEntry(String title,int icon,boolean active){
        TextView entry=text(title,22,false);entry.setSelected(active);entry.setTextColor(active?themeAccent():muted);
        entry.setPadding(dp(32),0,dp(8),0);entry.setCompoundDrawablePadding(dp(18));
        if(icon!=0){Drawable drawable=getDrawable(icon).mutate();drawable.setBounds(0,0,dp(26),dp(26));drawable.setTint(active?themeAccent():muted);
            entry.setCompoundDrawablesRelative(drawable,null,null,null);}
        Drawable entryBackground=touchBackground(Color.TRANSPARENT,0);
        if(active){
            // Fading highlight plus an accent strip along the start edge
            GradientDrawable glow=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{lightTheme?0xFFFAFDFF:0xFF364653,0x00FFFFFF&(lightTheme?0xFFFAFDFF:0xFF364653)});
            LayerDrawable selected=new LayerDrawable(new Drawable[]{glow,entryBackground,round(themeAccent(),0)});
            // Layer 2 is the accent shape narrowed to 5 scaled dp and pinned to the start edge at
            // full height.
            selected.setLayerWidth(2,dp(5));selected.setLayerGravity(2,android.view.Gravity.START|android.view.Gravity.FILL_VERTICAL);
            entryBackground=selected;
        }
        entry.setBackground(entryBackground);return entry;
    }
    /**
     * Returns the new block so the caller can add rows under its muted caption.
     */
    private LinearLayout settingsBlock(LinearLayout parent,String title){
        LinearLayout block=vertical();TextView caption=text(title,19,true);caption.setTextColor(muted);
        block.addView(caption,new LinearLayout.LayoutParams(-1,dp(44)));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);params.topMargin=dp(14);parent.addView(block,params);return block;
    }

    private LinearLayout vertical(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Adds the header to root, so root must be set first. The zero-width text column with weight 1
     * takes all width left after the icon.
     */
    private void addScreenHeader(String title,String subtitle){
        LinearLayout row=horizontal();ImageView icon=new ImageView(this);icon.setImageResource(R.mipmap.ic_galaxy_split_small);
        row.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));
        LinearLayout text=vertical();TextView head=text(title,29,true);TextView sub=text(subtitle,15,false);sub.setTextColor(muted);
        text.addView(head);text.addView(sub);
        LinearLayout.LayoutParams textLp=new LinearLayout.LayoutParams(0,-2,1);textLp.leftMargin=dp(14);row.addView(text,textLp);
        LinearLayout.LayoutParams headLp=new LinearLayout.LayoutParams(-1,-2);headLp.bottomMargin=dp(16);root.addView(row,headLp);
    }
    /**
     * Zero height with weight 1 lets the row fill the vertical space that earlier root children
     * leave free.
     */
    private LinearLayout splitLayout(){
        LinearLayout row=horizontal();
        row.setGravity(android.view.Gravity.TOP);
        root.addView(row,new LinearLayout.LayoutParams(-1,0,1));
        return row;
    }
    private void addMainMenu(LinearLayout body,int activeTab){
        final ScrollView scroll=new ScrollView(this);scroll.setVerticalScrollBarEnabled(false);
        // The sidebar is 22% of the screen width in pixels, so it tracks the display rather than
        // ui_scale.
        int width=getResources().getDisplayMetrics().widthPixels*22/100;
        LinearLayout.LayoutParams left=new LinearLayout.LayoutParams(width,-1);left.rightMargin=dp(14);
        body.addView(scroll,left);LinearLayout menu=vertical();scroll.addView(menu);addSettingsBrand(menu);
        // The Presets entry uses activeTab -1. Clicking the entry that is already active does
        // nothing, both here and for the tabs below.
        addSidebarAction(menu,"Пресеты",R.drawable.ic_settings_bar,activeTab==-1,()->{if(activeTab!=-1)showHome();});
        for(int i=0;i<SETTINGS_TABS.length;i++){
            final int requestedTab=i;
            addSidebarAction(menu,SETTINGS_TABS[i],SETTINGS_ICONS[i],i==activeTab,
                ()->{if(requestedTab==activeTab)return;settingsTab=requestedTab;showSettings(0);});
        }
        // Child 0 is the brand and child 1 is Presets, so tab i sits at i+2 and -1 maps to Presets
        // at 1. The old scroll is copied now because the listener later overwrites
        // mainMenuScrollY.
        final View active=menu.getChildAt(activeTab+2);final int previousScroll=mainMenuScrollY;
        scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override public void onLayoutChange(View view,int left,int top,int right,int bottom,
                    int oldLeft,int oldTop,int oldRight,int oldBottom){
                // Runs once: it removes itself so later layouts cannot reset the user's scroll.
                scroll.removeOnLayoutChangeListener(this);
                // Restore the previous scroll position, but keep the active entry visible
                int visibleTop=active.getTop(),visibleBottom=active.getBottom();
                int maximum=visibleBottom-scroll.getHeight();
                // The previous offset is capped at the entry's top and raised to at least the
                // offset that shows its bottom. With previous 300, top 100 and height 500, the
                // result is 100. With previous 0, top 900, bottom 984 and height 500, the result
                // is 484.
                scroll.scrollTo(0,Math.max(maximum,Math.min(previousScroll,visibleTop)));
                mainMenuScrollY=scroll.getScrollY();
                // Installed only after the restore, and from then on it keeps the field equal to
                // the live scroll position.
                scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->mainMenuScrollY=y);
            }
        });
    }
    /**
     * Each entry is 84 scaled dp tall and runs its action on click.
     */
    private void addSidebarAction(LinearLayout menu,String title,int icon,boolean active,Runnable action){
        TextView entry=settingsEntry(title,icon,active);
        menu.addView(entry,new LinearLayout.LayoutParams(-1,dp(84)));
        entry.setOnClickListener(v->action.run());
    }
    private LinearLayout sectionCard(LinearLayout parent,String title){
        return sectionCard(parent,title,null);
    }
    /**
     * With help text, the title and help button share a row. The card is returned so the caller
     * can fill it.
     */
    private LinearLayout sectionCard(LinearLayout parent,String title,String help){
        LinearLayout card=vertical();card.setBackground(round(cardColor,dp(4)));card.setPadding(dp(16),dp(12),dp(16),dp(14));
        TextView head=text(title,19,true);
        LinearLayout.LayoutParams headLp=new LinearLayout.LayoutParams(-1,-2);headLp.bottomMargin=dp(8);
        if(help==null){
            card.addView(head,headLp);
        }else{
            LinearLayout row=horizontal();
            row.addView(head,new LinearLayout.LayoutParams(-2,-2));
            addHelpButton(row,title,help);
            card.addView(row,headLp);
        }
        LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(-1,-2);cardLp.bottomMargin=dp(12);parent.addView(card,cardLp);return card;
    }
    /**
     * Children are centred vertically by default. splitLayout overrides this to TOP.
     */
    private LinearLayout horizontal(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    /**
     * setTextSize treats the value as sp, so text gets both the user scale and the system font
     * scale.
     */
    private TextView text(String s,int size,boolean bold){
        TextView t=new TextView(this);t.setText(s);t.setTextSize(scaledSp(size));t.setTextColor(foreground);
        if(bold) t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        t.setGravity(Gravity.CENTER_VERTICAL);return t;
    }
    /**
     * Removing the state list animator drops the default press elevation, so only the custom
     * background changes on touch.
     */
    private Button button(String s,int color,int textColor){
        Button b=new Button(this);b.setText(s);b.setTextColor(textColor);b.setTextSize(scaledSp(18));b.setAllCaps(false);
        b.setStateListAnimator(null);
        b.setBackground(buttonBackground(color));
        b.setPadding(dp(20),0,dp(20),0);return b;
    }
    /**
     * Same touch background as other controls, with corners of 4 scaled dp.
     */
    private Drawable buttonBackground(int color){
        return touchBackground(color,dp(4));
    }
}
