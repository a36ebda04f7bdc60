/*
 * Runs a split-screen session through a separate local helper process reached over a loopback
 * socket, where each request is one JSON line carrying a token kept in the app's files directory.
 * Host views mark on-screen slots; once every host has an intent, start() sends their components
 * and screen frames, and later layout changes, previews and component swaps go out as resize,
 * preview and replace commands. All socket work runs on one shared single-thread executor, so
 * requests are serialized, while replies and state flags are handled on the main looper through
 * handler. A 500 ms heartbeat polls foreground state and reports it through the foreground and
 * released callbacks until the session is closed.
 */
package ru.talritec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talritec.ex5test.HelperClient;

final class Ex5Session {
    /**
     * Static and single-threaded, so requests from every session, and from checkResumeState, run
     * one at a time in the order they were submitted; a slow helper delays every later command.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Activity activity;

    private final float radius;

    private final boolean keepInBackground;

    private final boolean watchStandalone;

    private final Runnable ready;

    private final Consumer<JSONObject> released;

    private final Consumer<Boolean> foreground;

    private final Consumer<String> failed;

    private final String token;

    final ArrayList<Host> hosts=new ArrayList<>();

    private final Handler handler=new Handler(Looper.getMainLooper());

    /**
     * These flags are set from handler posts or main-thread callers and are not volatile; closed
     * is volatile because worker tasks check it between steps.
     */
    private boolean active,starting,heartbeatPending,previewBusy,suspended;

    private volatile boolean closed;

    /**
     * Holds the last geometry JSON sent by resize, so an identical layout is skipped; raise()
     * clears it to force one more send.
     */
    private String lastFrames="";

    /**
     * Holds the latest pending preview; a newer preview() call overwrites it, so only the newest
     * frame set is sent once the worker is free.
     */
    private JSONObject previewFrame;

    private final Runnable previewTask=this::flushPreview;

    private final Runnable layout=this::resize;

    /**
     * Reschedules itself every 500 ms until closed; heartbeatPending keeps at most one foreground
     * query in flight, so ticks that arrive during a slow request simply wait for the next round.
     */
    private final Runnable heartbeat=new Runnable(){@Override public void run(){
        if(closed)return;
        if(active&&!heartbeatPending){
            heartbeatPending=true;
            // Captured on the main thread before the hop to the worker: a resume is requested only
            // when keepInBackground is set and the activity has window focus.
            final boolean resume=keepInBackground&&activity.hasWindowFocus();
            worker.execute(()->{
                try{
                    JSONObject status=request(new JSONObject()
                        .put("command","foreground"));
                    if(resume&&status.optBoolean("suspended"))
                        status=request(new JSONObject().put("command","resume"));
                    if(!status.optBoolean("ok"))
                        throw new IOException(status.optString("message"));
                    final JSONObject result=status;handler.post(()->
                        applyForegroundState(result));
                }catch(Exception error){handler.post(()->fail(error));}
                finally{handler.post(()->heartbeatPending=false);}
            });
        }handler.postDelayed(this,500);
    }};

    Ex5Session(Activity activity,float radius,boolean keepInBackground,
        boolean watchStandalone,Runnable ready,Consumer<JSONObject> released,
        Consumer<Boolean> foreground,Consumer<String> failed)
        throws IOException{
        this.activity=activity;this.radius=radius;
        this.keepInBackground=keepInBackground;this.watchStandalone=watchStandalone;this.ready=ready;this.released=released;this.foreground=foreground;this.failed=failed;
        // Because the token is read here, the constructor throws IOException if initialize() has
        // not yet created the token file.
        token=readToken(activity);
    }

    private static String readToken(Context context) throws IOException{
        return new String(Files.readAllBytes(new File(
            context.getFilesDir(),"helper-token").toPath()),
            StandardCharsets.US_ASCII).trim();
    }

    /**
     * Gates the feature on one package name; every other package reports it as disabled.
     */
    static boolean enabled(Context context){
        return "ru.talritec.ex5test".equals(context.getPackageName());
    }

    static void initialize(Context context){
        try{
            File file=new File(context.getFilesDir(),"helper-token");
            // An existing token is kept, so the value stays the same across launches.
            if(file.exists())return;
            byte[] bytes=new byte[32];new SecureRandom().nextBytes(bytes);
            StringBuilder token=new StringBuilder();
            // Each of the 32 random bytes becomes two lowercase hex digits, giving a 64-character
            // token; value&255 turns a negative byte such as -1 into 255, which prints as ff.
            for(byte value:bytes)token.append(String.format(Locale.ROOT,
                "%02x",value&255));
            Files.write(file.toPath(),
                token.toString().getBytes(StandardCharsets.US_ASCII));
        }catch(IOException error){throw new IllegalStateException(
            "Не удалось создать ключ помощника",error);}
    }

    static void checkResumeState(Activity activity,Consumer<Boolean> checked){
        worker.execute(()->{
            boolean canResume=false;
            // Uses the static request with a freshly read token because no session instance
            // exists; any failure, such as a missing token file or an unreachable helper, leaves
            // canResume false.
            try{JSONObject status=request(new JSONObject()
                .put("command","resumeState"),readToken(activity));
                canResume=status.optBoolean("ok")&&status.optBoolean("backgrounded")
                    &&!status.optBoolean("standaloneOpened");
            }catch(Exception ignored){}
            final boolean result=canResume;
            activity.runOnUiThread(()->checked.accept(result));
        });
    }

    void refreshForeground(){
        if(closed||!active)return;
        // Removing the callback first keeps a single heartbeat chain; the post runs an immediate
        // tick, which then reschedules itself.
        handler.removeCallbacks(heartbeat);handler.post(heartbeat);
    }

    /**
     * Creation order becomes the host index used by replace and the order of frames sent to the
     * helper.
     */
    Host host(){Host host=new Host(activity);hosts.add(host);return host;}

    private void flushPreview(){
        // Nothing is sent while suspended or while an earlier preview is still in flight; the
        // frame stays in previewFrame for a later flush.
        if(closed||!active||suspended||previewBusy||previewFrame==null)return;
        final JSONObject data=previewFrame;previewFrame=null;previewBusy=true;
        worker.execute(()->{
            try{JSONObject response=request(data);
                if(!response.optBoolean("ok"))
                    throw new IOException(response.optString("message"));
            }catch(Exception error){handler.post(()->fail(error));}
            finally{handler.post(()->{
                previewBusy=false;
                // A preview that arrived during the request is flushed next, so a burst collapses
                // to at most one waiting frame.
                if(previewFrame!=null)handler.post(previewTask);
            });}
        });
    }

    private void start(){
        // Set before the asynchronous send so later startActivity calls cannot start a second
        // session; it is never cleared, so a failed start is not retried by this instance.
        starting=true;
        try{
            JSONArray components=new JSONArray();
            for(Host host:hosts)components.put(
                host.intent.getComponent().flattenToString());
            JSONObject data=geometry().put("command","start")
                .put("components",components).put("hostTask",activity.getTaskId())
                .put("radius",radius).put("keepInBackground",keepInBackground)
                .put("rememberOnBackground",!keepInBackground)
                .put("watchStandalone",watchStandalone);
            send(data,true);
        }catch(Exception error){fail(error);}
    }

    private JSONObject geometry() throws JSONException{
        JSONArray frames=new JSONArray();
        // Each frame is [left, top, right, bottom] in screen pixels; a host at (100, 200) sized
        // 300x400 yields [100, 200, 400, 600].
        for(Host h:hosts){int[] p=new int[2];h.getLocationOnScreen(p);
            frames.put(new JSONArray(new int[]{p[0],p[1],p[0]+h.getWidth(),
                p[1]+h.getHeight()}));}
        return new JSONObject().put("frames",frames);
    }

    /**
     * Debounces layout changes: each call drops the pending resize and waits 90 ms again, so a
     * burst of layout passes sends one resize.
     */
    void scheduleResize(){handler.removeCallbacks(layout);handler.postDelayed(layout,90);}

    private void resize(){
        if(!active||closed||suspended)return;
        try{JSONObject data=geometry();String key=data.toString();
            // Compares the serialized geometry before the command field is added, so unchanged
            // frames cost no request.
            if(key.equals(lastFrames))return;lastFrames=key;
            send(data.put("command","resize"),false);
        }catch(Exception error){fail(error);}
    }

    void raise(){if(!closed&&active){lastFrames="";scheduleResize();}}

    private void send(JSONObject data,boolean initial){
        worker.execute(()->{
            try{
                if(closed)return;
                if(initial){
                    JSONObject status=null;
                    // Polls status up to 20 times, 500 ms apart, about 10 seconds in all, while
                    // the helper comes up; only IOException is retried, and the last one is
                    // rethrown.
                    for(int attempt=0;attempt<20;attempt++){
                        if(closed)return;
                        try{status=request(
                            new JSONObject().put("command","status"));
                            break;
                        }catch(IOException error){
                            if(attempt==19)throw error;Thread.sleep(500);
                        }
                    }
                    // Helpers reporting a protocol below 3, or lacking keepInBackgroundSupported,
                    // are rejected before any helper state is changed.
                    if(status.optInt("protocol",0)<3||!status.optBoolean(
                        "keepInBackgroundSupported"))throw new IOException(
                        "Запущена старая версия помощника. Установите текущую "+
                        "сборку и запустите её помощник");
                    // A session still active in the helper is stopped first, so start begins from
                    // no running session.
                    if(status.optBoolean("active")){
                        JSONObject stop=request(new JSONObject()
                            .put("command","stop"));
                        if(!stop.optBoolean("ok"))throw new IOException(
                            stop.optString("message"));
                    }
                }
                if(closed)return;JSONObject response=request(data);
                if(!response.optBoolean("ok"))
                    throw new IOException(response.optString(
                        "message",response.toString()));
                // active is set on the main thread only after the helper accepts start; then ready
                // runs, polling begins and a resize syncs any layout that changed in the meantime.
                if(initial)handler.post(()->{if(closed)return;active=true;
                    ready.run();handler.post(heartbeat);scheduleResize();});
                else if(!response.optBoolean(
                    "running",response.optBoolean("active")))
                    handler.post(()->applyForegroundState(response));
            }catch(Exception error){handler.post(()->fail(error));}
        });
    }

    private void fail(Exception error){
        // Suppressed after close, so errors from requests still queued on the worker are not
        // reported.
        if(closed)return;failed.accept("Помощник EX5: "+error.getMessage()+
            "\nПроверьте автозапуск помощника или запустите его через веб-установщик "+
            "либо start-test.cmd из комплекта этой сборки.");
    }

    private JSONObject request(JSONObject data) throws Exception{
        return request(data,token);
    }

    // Sends one JSON line to the local helper and reads one JSON line back.
    private static JSONObject request(JSONObject data,String token) throws Exception{
        // The token is written into the caller's object, so every request object ends up carrying
        // an auth field.
        data.put("auth",token);
        try(Socket socket=new Socket()){
            // Connects to loopback only, with a 1.5 s connect timeout; reads then time out after
            // 40 s.
            socket.connect(new InetSocketAddress("127.0.0.1",HelperClient.PORT),1500);
            socket.setSoTimeout(40000);
            socket.getOutputStream().write((data.toString()+"\n")
                .getBytes(StandardCharsets.UTF_8));ByteArrayOutputStream bytes=
                new ByteArrayOutputStream();int value;
            // Reads byte by byte until a newline or end of stream, and the newline itself is
            // dropped.
            while((value=socket.getInputStream().read())!=-1&&value!='\n'){
                // A reply longer than 16384 bytes fails instead of growing without bound.
                if(bytes.size()>=HelperClient.MAX_LINE)throw new IOException("Слишком большой ответ");
                bytes.write(value);
            }
            // An empty line and a connection closed without data both count as no answer.
            if(bytes.size()==0)throw new EOFException(
                "Помощник не ответил");
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    void close(){
        // Marks the session closed before queuing stop, so send tasks not yet run return early;
        // errors from the stop request are ignored.
        if(closed)return;detachReleased();
        worker.execute(()->{try{request(new JSONObject().put("command","stop")
            .put("returnToHost",false));}catch(Exception ignored){}});
    }

    /**
     * Clearing every handler callback stops the heartbeat and any pending resize or preview;
     * unlike close, this sends no stop to the helper.
     */
    void detachReleased(){closed=true;active=false;handler.removeCallbacksAndMessages(null);}

    private void applyForegroundState(JSONObject state){
        if(closed)return;
        // An inactive state means the helper session has ended; released receives the whole state
        // and the rest is skipped.
        if(!state.optBoolean("active")){released.accept(state);return;}
        boolean wasResuming=suspended;
        suspended=state.optBoolean("suspended");
        // running defaults to the opposite of suspended when the helper omits it.
        foreground.accept(state.optBoolean("running",!suspended));
        // Leaving suspension calls raise, which clears lastFrames so the current geometry is
        // resent even if unchanged.
        if(wasResuming&&!suspended)raise();
    }

    /**
     * A view whose position on screen defines one helper window slot; its startActivity records
     * the intent and forwards the component to the helper.
     */
    final class Host extends FrameLayout{
        Intent intent;

        Host(Context context){super(context);
            // Any layout change of the host triggers the debounced resize.
            addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->scheduleResize());}

        public void startActivity(Intent value){
            // Before the session is active, hosts only record intents until all have one; after
            // that, a new intent replaces the app in this host's slot by index.
            if(closed)return;int index=hosts.indexOf(this);intent=value;
            if(active)try{send(new JSONObject().put("command","replace")
                .put("index",index).put("component",
                intent.getComponent().flattenToString()),false);}
                catch(Exception error){fail(error);}
            else if(!starting&&hosts.stream().allMatch(host->
                host.intent!=null))start();
        }

        /**
         * Releasing any single host closes the whole session.
         */
        public void release(){close();}

        void preview(View[] ordered,float[][] target,int[] origin){
            try{JSONArray frames=new JSONArray();for(Host host:hosts){
                // target is indexed by each host's position in ordered and holds offsets from
                // origin; origin (0, 100) with r {10.4, 0, 500, 300} gives [10, 100, 500, 400]. A
                // host missing from ordered gives index -1, and the exception goes to fail.
                int index=Arrays.asList(ordered).indexOf(host);float[] r=target[index];
                frames.put(new JSONArray(new int[]{Math.round(origin[0]+r[0]),
                    Math.round(origin[1]+r[1]),Math.round(origin[0]+r[2]),
                    Math.round(origin[1]+r[3])}));}
                previewFrame=new JSONObject().put("command","preview")
                    .put("frames",frames);handler.removeCallbacks(previewTask);
                handler.post(previewTask);
            }catch(Exception error){fail(error);}
        }

        void endPreview(){
            // Any queued preview is dropped and the real geometry is sent as a final preview
            // command, so the helper settles on the actual host positions.
            previewFrame=null;handler.removeCallbacks(previewTask);
            try{send(geometry().put("command","preview"),false);}
            catch(Exception error){fail(error);}
        }
    }
}
