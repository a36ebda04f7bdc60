/*
 * Builds the activity's release-notes, update-status and top-bar settings UI. showReleaseDetails
 * builds one dialog for either a newer release on offer or the release just installed, and
 * showUpdateInfo reports the state of the update check. maybeShowReleaseAfterUpdate decides which
 * of these, if any, appears, in a fixed order of priority. They share the single tracked
 * releaseDialog, the offeredUpdateCode guard and the SharedPreferences keys seen_public_release,
 * seen_beta_release and top_bar_transparency. The settings helpers write chosen values to prefs or
 * hand them to a caller's IntConsumer.
 */
package ru.talritec;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import java.util.List;
import java.util.function.IntConsumer;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private ScrollView settingsScroll;
    private boolean editorShowing;
    private boolean splitShowing = false;
    private boolean lightTheme;
    /**
     * When set, the next maybeShowReleaseAfterUpdate call shows showUpdateInfo once and clears the
     * flag.
     */
    private boolean pendingUpdateDialog;
    /**
     * Gate for maybeShowReleaseAfterUpdate: nothing is shown automatically while this is false.
     */
    private boolean updatesResumed;
    private AppUpdates appUpdates;
    /**
     * At most one release or update dialog is tracked; every builder dismisses the previous one
     * before replacing this reference.
     */
    private Dialog releaseDialog;
    /**
     * Code of the release last offered automatically or skipped, so the same release is not
     * offered twice by this activity instance.
     */
    private long offeredUpdateCode;
    private int surfaceColor;
    private int cardColor;
    private int foreground;
    private int muted;

    /**
     * The newer flag adds the action buttons and a skip button. The afterUpdate flag records the
     * release as seen when the dialog closes. The beta flag changes the heading, drops the urgent
     * notice and selects the beta seen key.
     */
    private void showReleaseDetails(UpdateRelease release, boolean newer, boolean afterUpdate, boolean beta) {
        LinearLayout box=vertical();
        TextView heading=text(beta?"Бета "+release.version:release.version,36,true);
        box.addView(heading);
        if(newer){
            TextView current=text("Сейчас установлена TalriTec "+appVersion(),15,false);
            current.setTextColor(muted);
            box.addView(current);
            // The stale note appears only for an offered release while the latest check has
            // failed, meaning the release came from earlier data.
            if(appUpdates.result().state==AppUpdates.State.FAILED){
                TextView stale=text("Последняя проверка не удалась. Показаны ранее полученные сведения.",14,false);
                stale.setTextColor(muted);
                box.addView(stale);
            }
        }
        String urgent=beta?null:ReleaseHistory.notice(release);
        if(urgent!=null){
            TextView notice=text(urgent,17,false);
            LinearLayout.LayoutParams noticeParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            noticeParams.topMargin=dp(16);
            box.addView(notice,noticeParams);
        }

        // The base is the previous public release before this code; when none exists the heading
        // falls back to the generic title.
        UpdateRelease explainedBase=ReleaseHistory.previousPublicRelease(release.code,publicReleaseHistory());
        String changesPrefix=beta
                ?"Изменения после публичного релиза ":"Изменения после ";
        String changesTitle=explainedBase==null?"Что нового":changesPrefix+explainedBase.version;
        TextView changesLabel=text(changesTitle,18,true);
        LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin=dp(18);labelParams.bottomMargin=dp(8);
        box.addView(changesLabel,labelParams);

        LinearLayout columns=horizontal();columns.setGravity(Gravity.TOP);
        LinearLayout first=vertical();LinearLayout second=vertical();
        first.setPadding(0,0,dp(12),0);second.setPadding(dp(12),0,0,0);
        columns.addView(first,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        columns.addView(second,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        // The first column takes the extra item on odd counts: with 5 changes middle is 3, so
        // indices 0 to 2 go left and 3 to 4 go right. With no changes both columns stay empty.
        int middle=(release.changes.size()+1)/2;
        for(int i=0;i<release.changes.size();i++){
            TextView item=text("•  "+release.changes.get(i),17,false);
            item.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams itemParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            itemParams.bottomMargin=dp(14);
            (i<middle?first:second).addView(item,itemParams);
        }
        box.addView(columns);
        if(newer){
            LinearLayout actions=horizontal();
            Button telegram=button("Telegram",selectedBlue(),Color.WHITE);
            // Ex5Session.enabled decides whether the second button opens the online installer page
            // or the release store.
            boolean updaterInstalled=Ex5Session.enabled(this);
            Button store=button(updaterInstalled?"Онлайн-установщик":"SnickPro Store",cardColor,foreground);
            LinearLayout.LayoutParams telegramParams=new LinearLayout.LayoutParams(0,dp(52),1f);
            telegramParams.setMarginEnd(dp(12));
            actions.addView(telegram,telegramParams);
            actions.addView(store,new LinearLayout.LayoutParams(0,dp(52),1f));
            box.addView(actions);
            telegram.setOnClickListener(v->{
                // The dialog is dismissed only if Telegram could be opened; otherwise it stays
                // open and a toast is shown.
                if(ReleaseSources.openTelegram(this,release.telegramUrl))releaseDialog.dismiss();
                else toast("Не удалось открыть Telegram: @ExampleReleases");
            });
            store.setOnClickListener(v->{
                // Without the updater this defers to openReleaseStore with this release's store
                // URL.
                if(!updaterInstalled){openReleaseStore(release.storeUrl);return;}
                try{
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(
                            "https://updates.example/talritec-ex5/")));
                    releaseDialog.dismiss();
                }catch(ActivityNotFoundException ignored){
                    toast("Не удалось открыть онлайн-установщик");
                }
            });
        }

        ScrollView scroll=new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(box);
        // Visible height is the decor height minus 190dp, never below 140dp; a 800dp decor gives
        // 610dp.
        int maxHeight=Math.max(dp(140),getWindow().getDecorView().getHeight()-dp(190));
        // Measuring at the dialog's likely width with an unspecified height yields the content's
        // natural height. A 1000dp-wide decor gives min(760, 920) = 760dp. The dialog then takes
        // the smaller of that height and maxHeight, so short notes do not leave empty space.
        box.measure(View.MeasureSpec.makeMeasureSpec(Math.max(dp(200),Math.min(dp(760),
                        getWindow().getDecorView().getWidth()-dp(80))),View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        String title=newer?"Доступна новая версия":"Что нового";
        Dialog dialog=panelDialog(title,scroll,Math.min(maxHeight,box.getMeasuredHeight()),
                newer?"Позже":"Понятно",null,null);
        if(newer){
            // This relies on panelDialog's layout: the content root's first child must be a
            // LinearLayout whose last child is the button row. Changing that layout breaks these
            // casts.
            LinearLayout content=(LinearLayout)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
            LinearLayout actions=(LinearLayout)content.getChildAt(content.getChildCount()-1);
            Button skip=button("Пропустить релиз",cardColor,foreground);
            LinearLayout.LayoutParams skipParams=new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            skipParams.setMarginEnd(dp(12));
            // Index 0 puts the skip button ahead of the dismiss button already in the row.
            actions.addView(skip,0,skipParams);
            skip.setOnClickListener(v->{
                // Recording offeredUpdateCode as well keeps maybeShowReleaseAfterUpdate from
                // offering the skipped release again in this session.
                appUpdates.skip(release);
                offeredUpdateCode=release.code;
                dialog.dismiss();
                refreshUpdateSettings();
            });
        }
        if(releaseDialog!=null)releaseDialog.dismiss();
        releaseDialog=dialog;
        if(afterUpdate){
            String key=beta?"seen_beta_release":"seen_public_release";
            // The key is written on any dismissal, including the buttons.
            // maybeShowReleaseAfterUpdate compares the stored code with the installed code, so
            // these notes appear once per installed version.
            dialog.setOnDismissListener(ignored->prefs.edit().putLong(key,release.code).apply());
        }
        showPanelDialog(dialog);
        Window window=dialog.getWindow();
        // The width is clamped to 820dp or the decor width minus 32dp, whichever is smaller, and
        // is applied after the dialog is shown.
        if(window!=null)window.setLayout(Math.min(dp(820),getWindow().getDecorView().getWidth()-dp(32)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A known newer release takes over and shows its full details; otherwise a short status dialog
     * is built from the check state.
     */
    private void showUpdateInfo(){
        AppUpdates.Result result=appUpdates.result();
        if(result.release!=null&&result.release.isNewerThan(installedVersionCode())){
            showReleaseDetails(result.release,true,false);
            return;
        }
        String title,message;
        // The state is tested before the release, so a running or failed check is reported even
        // when an older release is cached.
        if(result.state==AppUpdates.State.CHECKING){
            title="Проверяем обновления";
            message="Проверяем наличие новой версии TalriTec…";
        }else if(result.state==AppUpdates.State.FAILED){
            title="Не удалось проверить обновления";
            message="Проверьте подключение к интернету и повторите проверку.";
        }else if(result.release==null){
            title="Опубликованных обновлений пока нет";
            message="Информация появится после публикации нового релиза.";
        }else{
            title="Новых публичных версий нет";
            message="Установлена TalriTec "+appVersion()
                    +". Последний публичный релиз — "+result.release.version+".";
        }
        LinearLayout box=vertical();
        box.addView(text(message,18,false));
        // The retry tile is left out while a check is running. Clicking it closes this dialog and
        // calls check(true).
        if(result.state!=AppUpdates.State.CHECKING){
            Button check=addSettingsTile(box,"Проверить снова",R.drawable.ic_settings_backup);
            check.setOnClickListener(v->{
                if(releaseDialog!=null)releaseDialog.dismiss();
                appUpdates.check(true);
            });
        }
        if(releaseDialog!=null)releaseDialog.dismiss();
        releaseDialog=panelDialog(title,box,LinearLayout.LayoutParams.WRAP_CONTENT,
                "Закрыть",null,null);
        showPanelDialog(releaseDialog);
    }

    private void openReleaseStore(String url){
        // A null URL falls back to the store URL of the latest checked release; if that is missing
        // too, null is passed on.
        String target=url==null&&appUpdates.result().release!=null?appUpdates.result().release.storeUrl:url;
        if(ReleaseSources.openStore(this,target)){
            if(releaseDialog!=null)releaseDialog.dismiss();
        }else{
            // On failure the current dialog is left open.
            toast("SnickPro Store не найден на ГУ. Релизы доступны в Telegram: @ExampleReleases.");
        }
    }

    private void maybeShowReleaseAfterUpdate(){
        // The && binds tighter than ||, so an open releaseDialog blocks only while it is showing.
        // Without window focus nothing is shown either.
        if(!updatesResumed||editorShowing||appUpdates==null||releaseDialog!=null&&releaseDialog.isShowing()
                ||!getWindow().getDecorView().hasWindowFocus()){
            return;
        }
        long installed=installedVersionCode();
        List<UpdateRelease> history=publicReleaseHistory();
        boolean updaterInstalled=Ex5Session.enabled(this);
        // Beta notes are considered only without the updater, and only until seen_beta_release
        // equals the installed code.
        if(!updaterInstalled&&prefs.getLong("seen_beta_release",0L)!=installed){
            UpdateRelease beta=BetaReleaseHistory.installed(installed,history);
            if(beta!=null){
                showReleaseDetails(beta,false,true,true);
                return;
            }
        }
        // While the split is showing and there is no updater, nothing past the beta notes appears.
        if(splitShowing&&!updaterInstalled)return;
        if(pendingUpdateDialog){
            pendingUpdateDialog=false;
            showUpdateInfo();
            return;
        }
        // If explained is true, the loop passes over every entry and falls through to the update
        // offer.
        boolean explained=prefs.getLong("seen_public_release",0L)==installed;
        for(UpdateRelease release:history){
            if(release.code!=installed||explained)continue;
            try{
                PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);
                // A fresh install that was never updated is marked as seen without showing the details.
                if(!updaterInstalled&&info.lastUpdateTime<=info.firstInstallTime){
                    prefs.edit().putLong("seen_public_release",installed).apply();
                    break;
                }
            }catch(PackageManager.NameNotFoundException ignored){
                // If the package info cannot be read, neither notes nor an offer are shown on this
                // call.
                return;
            }
            // The four-argument overload is not used here, so the beta flag does not apply to
            // these public notes.
            showReleaseDetails(release,false,true);
            return;
        }
        AppUpdates.Result result=appUpdates.result();
        // An offer needs an AVAILABLE result, approval from shouldOffer, and a code different from
        // the one already offered or skipped.
        if(result.state==AppUpdates.State.AVAILABLE
                &&appUpdates.shouldOffer(result.release)
                &&result.release.code!=offeredUpdateCode){
            offeredUpdateCode=result.release.code;
            showReleaseDetails(result.release,true,false);
        }
    }

    private int topBarTransparency(){
        // The stored value is clamped to 0 to 100 and defaults to 85. Rounding maps 87 to 17.4,
        // then 17, then 85, while 88 maps to 17.6, then 18, then 90.
        int value=Math.max(0,Math.min(100,prefs.getInt("top_bar_transparency",85)));
        // Rounded to the nearest five-percent step.
        return Math.round(value/5f)*5;
    }

    private void addTopBarTransparencySlider(LinearLayout parent){
        String label="Прозрачность фона верхней панели";
        TextView title=sectionLabel(label+" · "+topBarTransparency()+"%");
        parent.addView(title);
        SeekBar slider=flymeSlider();
        slider.setContentDescription(label);
        // Each slider step is five percent.
        slider.setMax(20);
        // A stored 85 puts the slider at step 17.
        slider.setProgress(topBarTransparency()/5);
        parent.addView(slider,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
        TextView hint=text("Действует во всех пресетах с включённой прозрачной панелью.",14,false);
        hint.setTextColor(muted);
        parent.addView(hint);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                // Programmatic changes, including the initial setProgress, are ignored so they do
                // not rewrite the preference.
                if(!fromUser)return;
                // Progress 0 to 20 maps straight to 0 to 100 percent, and the title is updated to
                // match.
                int value=progress*5;
                prefs.edit().putInt("top_bar_transparency",value).apply();
                title.setText(label+" · "+value+"%");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar){}
            @Override public void onStopTrackingTouch(SeekBar seekBar){}
        });
    }

    /**
     * The modes passed to apply are 0 for a normal bar, 1 for a hidden bar and 3 for a transparent
     * bar; the two checkboxes exclude each other.
     */
    private void addTopBarSettings(LinearLayout parent,int currentMode,IntConsumer apply){
        CheckBox hide=addSettingsToggle(parent,"Скрывать верхнюю системную панель",currentMode==1,null);
        String title="Прозрачная верхняя панель";
        LinearLayout line=horizontal();
        parent.addView(line,new LinearLayout.LayoutParams(-1,-2));
        CheckBox clear=addSettingsToggle(line,title,currentMode==3,null);
        clear.setLayoutParams(new LinearLayout.LayoutParams(-2,dp(54)));
        addHelpButton(line,title,"Прозрачная панель может перекрывать кнопки управления "
                +"внутри приложений в сплите.");
        hide.setOnCheckedChangeListener((button,checked)->{
            // Checking hide first unchecks clear. That fires clear's listener with false, but hide
            // is already checked then, so no 0 is applied before the 1.
            if(checked){clear.setChecked(false);apply.accept(1);}
            else if(!clear.isChecked()){apply.accept(0);}
        });
        clear.setOnCheckedChangeListener((button,checked)->{
            if(checked){hide.setChecked(false);apply.accept(3);}
            else if(!hide.isChecked()){apply.accept(0);}
        });
    }

    /**
     * The listener is attached after setChecked, so the initial state never fires it; a null
     * listener is allowed.
     */
    private CheckBox addSettingsToggle(LinearLayout parent,String label,boolean checked,
            CompoundButton.OnCheckedChangeListener listener){
        // The class name is reported as Switch so accessibility services announce this checkbox as
        // a switch.
        CheckBox view=new CheckBox(this){public CharSequence getAccessibilityClassName(){return Switch.class.getName();}};
        view.setText(label);
        view.setTextSize(scaledSp(20));
        view.setTextColor(foreground);
        view.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);
        view.setButtonDrawable(new FlymeIndicator(true,dp(58),dp(30),selectedBlue(),
                FlymeIndicator.trackColor(lightTheme),muted));
        view.setButtonTintList(null);view.setPadding(dp(22),0,0,0);view.setBackground(touchBackground(0,dp(12)));
        view.setChecked(checked);parent.addView(view,new LinearLayout.LayoutParams(-1,dp(54)));
        view.setOnCheckedChangeListener(listener);
        return view;
    }

    /**
     * Buttons are laid out in rows of columns with equal weights. With 7 labels and 3 columns the
     * rows hold 3, 3 and 1, and the lone last button stretches across its row.
     */
    private Button[] addSettingChoices(LinearLayout parent,String[] labels,int selected,
            IntConsumer apply){
        Button[] buttons=new Button[labels.length];
        // Three columns once the settings scroll view exists, four otherwise.
        int columns=settingsScroll==null?4:3;
        LinearLayout line=null;
        for(int i=0;i<labels.length;i++){
            // Index 0 always starts a row, so line is set before the first button is added.
            if(i%columns==0){
                line=horizontal();line.setBackground(round(surfaceColor,dp(4)));
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
                params.bottomMargin=dp(8);parent.addView(line,params);
            }
            final int option=i;
            Button choice=button(labels[i],surfaceColor,foreground);
            choice.setPadding(dp(6),0,dp(6),0);buttons[i]=choice;
            choice.setPadding(dp(4),0,dp(4),0);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(64),1);
            line.addView(choice,params);
            // A click highlights the chosen button first, then reports its index.
            choice.setOnClickListener(v->{
                highlightChoice(buttons,option);
                apply.accept(option);
            });
        }
        // The initial selection is only highlighted; apply is not called for it.
        highlightChoice(buttons,selected);
        return buttons;
    }

}
