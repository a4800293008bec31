/*
 * Robolectric tests that drive MainActivity against StubServer: each test stores the user in
 * prefs, starts the screen, acts through its views and checks both the rows of R.id.list and what
 * was stored under chat/. StubServer.waitFor polls until a condition holds, which gives Firebase
 * replies and uploads time to arrive. The photo tests also walk through picking via
 * onActivityResult, upload, download through DownloadManager and pinch zoom in ImageZoomActivity.
 */
package com.velveren.chatshqip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import com.firebase.client.Firebase;
import com.velveren.chatshqip.model.ChatMsg;
import com.velveren.chatshqip.utils.Utils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private MainActivity main;
    private ListView list;
    private EditText shkruaj;

    @Before
    public void setUp() throws Exception {
        StubServer.reset();
        // BaseActivity.onCreate reads these prefs; the msg_limit of 3 matches the three rows the
        // first test expects from four stored messages.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("fb_id", "12").putString("username", "Ana Meta").putInt("msg_limit", 3).commit();
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.list);
        shkruaj = main.findViewById(R.id.shrkuaj);
    }

    private View row(int i) {
        // ListView children are only the visible rows, so a list position is shifted by the first
        // visible one.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private String txt(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<Object> msgs() throws Exception { // the texts under chat/ on the server
        List<Object> l = new ArrayList<>();
        Object chat = StubServer.get("chat");
        // A missing chat/ node gives an empty list; order follows the map the server returns.
        if (chat != null) for (Object m : ((Map<?, ?>) chat).values()) l.add(((Map<?, ?>) m).get("message"));
        return l;
    }

    private void pick(String emo) {
        // EmoGridAdapter takes its drawables from the same map's values, so the code's index in
        // keySet order is its grid position.
        int i = new ArrayList<>(MainApp.emos.keySet()).indexOf(emo);
        ((GridView) main.findViewById(R.id.emoGridView)).performItemClick(null, i, i);
    }

    @Test
    public void chatShowsNewestMessagesOwnOnTheRight() throws Exception {
        Firebase ref = new Firebase(Utils.FIREBASE_URL + "/chat");
        ref.push().setValue(new ChatMsg("e vjeter", "Beni", "7"));
        ChatMsg tung = new ChatMsg("Tung", "Beni", "7");
        ref.push().setValue(tung);
        start();
        // Two messages are stored before the screen starts and one after, so both the initial load
        // and a live update are covered.
        ref.push().setValue(new ChatMsg("Si je?", "Dea", "8"));
        shkruaj.setText("Mire");
        main.findViewById(R.id.pergjigju).performClick();
        // Waits until the own message, sent last, is drawn as the third row.
        StubServer.waitFor(() -> list.getChildCount() == 3 && "Mire".equals(txt(row(2), R.id.txt)));
        String[][] pritur = {{"Tung", "Beni"}, {"Si je?", "Dea"}, {"Mire", "Ana Meta"}};
        for (int i = 0; i < 3; i++) {
            View row = row(i);
            assertEquals(pritur[i][0], txt(row, R.id.txt));
            assertEquals(pritur[i][1], txt(row, R.id.kush_txt));
            ViewGroup g = (ViewGroup) row; // avatar first: left-hand row; last: right-hand row
            assertSame(row.findViewById(R.id.ikona_txt), g.getChildAt(i == 2 ? g.getChildCount() - 1 : 0));
        }
        // The time label shows the message's kur through Utils.formatData.
        assertEquals(Utils.formatData(tung.getKur()), txt(row(0), R.id.kur_txt));
        // Four on the server but three rows: the oldest message is left out.
        assertEquals(4, msgs().size());
    }

    private void enter() {
        // Down and up together form one key press, which must send only once.
        shkruaj.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shkruaj.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterSendsOnceAndEmptyInputSendsNothing() throws Exception {
        start();
        // An empty input, whether clicked or entered, must store nothing.
        main.findViewById(R.id.pergjigju).performClick();
        enter();
        assertEquals(0, msgs().size());
        shkruaj.setText("Tung");
        enter();
        StubServer.waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Tung"), msgs());
        shkruaj.setText("Si je?");
        shkruaj.onEditorAction(KeyEvent.KEYCODE_ENTER); // the keyboard's "Pergjigju" button
        StubServer.waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void smileyTogglesGridAndPickedCodeShowsAsEmoticon() throws Exception {
        start();
        View grid = main.findViewById(R.id.emoGridView);
        main.findViewById(R.id.smiley).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        shkruaj.setText("Tung !");
        // The cursor sits at 5, between the space and "!", so the code is inserted there.
        shkruaj.setSelection(5);
        pick("[smile]");
        assertEquals("Tung [smile]!", shkruaj.getText().toString());
        main.findViewById(R.id.smiley).performClick();
        assertEquals(View.GONE, grid.getVisibility());
        main.findViewById(R.id.pergjigju).performClick();
        StubServer.waitFor(() -> list.getChildCount() == 1);
        Spanned s = (Spanned) ((TextView) row(0).findViewById(R.id.txt)).getText();
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // The span holds the very drawable object from MainApp.emos, not a copy.
        assertSame(MainApp.emos.get("[smile]"), spans[0].getDrawable());
    }

    @Test
    public void pickedEmoticonReplacesSelection() {
        start();
        main.findViewById(R.id.smiley).performClick();
        shkruaj.setText("si je sot");
        // A selection given end first still covers 6 to 9, the word "sot", which the picked code
        // replaces.
        shkruaj.setSelection(9, 6);
        pick("[heart]");
        assertEquals("si je [heart]", shkruaj.getText().toString());
    }

    private void zgjidh(File foto) {
        main.findViewById(R.id.foto).performClick();
        // The chooser was started for a result, so its intent is taken from that queue and
        // answered with the file's Uri, which reaches BaseActivity.onActivityResult.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
    }

    // Picasso hands loads over in batches after 200 ms of the paused clock; the collector may run
    // meanwhile, as on a device
    static <V> V tik(V v) {
        // Four ticks make up the 200 ms Picasso waits.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        System.gc();
        return v;
    }

    /**
     * Event time, advanced 20 ms per event by prek.
     */
    private long t;

    /**
     * Builds an event with one pointer per x value, pointer ids 0, 1 and so on, all at y 0.
     */
    private MotionEvent prek(int action, float... x) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[x.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = x[i];
        }
        return MotionEvent.obtain(0, t += 20, action, x.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void photoIsSentShownZoomedAndDownloaded() throws Exception {
        start();
        File foto = new File(main.getCacheDir(), "provo.png");
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A small real PNG, 40 by 30, so it decodes as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        zgjidh(foto);
        StubServer.waitFor(() -> list.getChildCount() == 1
                && ((ImageView) tik(row(0)).findViewById(R.id.imageViewPic)).getDrawable() != null);
        String msg = (String) msgs().get(0);
        assertTrue(msg, msg.startsWith("_img:" + Utils.FIREBASE_URL + "/img/"));
        // Skips the 5 characters of "_img:" to leave the photo's link.
        String link = msg.substring(5);

        // Checked against BaseActivity.downloadFile: a DownloadManager request for the link, plus
        // its toast.
        row(0).findViewById(R.id.buttonExtra).performClick();
        DownloadManager dm = main.getSystemService(DownloadManager.class);
        assertEquals(link, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("Fotoja po shkarkohet...", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.imageViewPic).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(link, i.getStringExtra("url"));
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, i).setup().get();
        assertEquals("Foto nga chati", zoom.getSupportActionBar().getTitle());
        ImageView img = zoom.findViewById(R.id.imageView);
        // Waits, ticking the clock, until the zoom view has a picture.
        StubServer.waitFor(() -> tik(img).getDrawable() != null);
        img.dispatchTouchEvent(prek(MotionEvent.ACTION_DOWN, 100));
        // A second finger goes down; pointer index 1 is packed into the action's high bits.
        img.dispatchTouchEvent(prek(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
        // The fingers move apart, from 200 to 400 and then 600 px; with two pointers
        // TouchImageView doesn't pan, so only the pinch changes the matrix.
        img.dispatchTouchEvent(prek(MotionEvent.ACTION_MOVE, 0, 400));
        img.dispatchTouchEvent(prek(MotionEvent.ACTION_MOVE, -100, 500));
        // mapRadius(1) reads the matrix's uniform scale factor.
        assertEquals(1.5f, img.getImageMatrix().mapRadius(1), 0.01f);
        shadowOf(zoom).clickMenuItem(android.R.id.home);
        assertTrue(zoom.isFinishing());
    }

    @Test
    public void unreadablePhotoToastsAndFailedUploadSendsNothing() throws Exception {
        start();
        // The file doesn't exist, so opening it throws in notifyImageSelection and tempFile stays
        // null.
        zgjidh(new File(main.getCacheDir(), "mungon.png"));
        assertEquals("Gabim karikimit te fotos", ShadowToast.getTextOfLatestToast());
        File foto = new File(main.getCacheDir(), "provo.png");
        // An empty but readable file gets past the copy step and on to the upload.
        new FileOutputStream(foto).close();
        // the upload server can't be reached: its connection goes through a proxy nobody listens on
        ProxySelector dflt = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only the upload path is rerouted; the database connection keeps the default
                // selection.
                return "/upload".equals(uri.getPath()) ? Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1))) : dflt.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            zgjidh(foto);
            View progress = main.findViewById(R.id.progressBar);
            // A hidden progress bar marks the end of the failed upload.
            StubServer.waitFor(() -> progress.getVisibility() == View.GONE);
        } finally {
            // Restored in finally so a failure here can't reroute other tests.
            ProxySelector.setDefault(dflt);
        }
        assertEquals(0, msgs().size());
        assertEquals(0, list.getCount());
    }
}
