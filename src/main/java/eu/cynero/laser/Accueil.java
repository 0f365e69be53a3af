/*
 * Drives a single-activity app whose screens are rebuilt in place inside one FrameLayout: home,
 * simulation, connection and help. showSection is the only screen switch. It releases any remote
 * controller, Bluetooth connector, laser session or help screen, clears the root, records the new
 * section and then calls the matching build method. The section and previousSection fields are
 * saved across recreation and drive back navigation in goBack. The Bluetooth fields are also read
 * by the lifecycle callbacks so that held keys and repeated commands stop when the activity pauses
 * or stops.
 */
package eu.cynero.laser;

import app.laser.AccueilAction;
import app.laser.ActionRunnable;
import app.laser.ActionTask;
import app.laser.BackCallback;
import app.laser.BackInvokedCompat;
import app.laser.BluetoothLink;
import app.laser.ButtonClickListener;
import app.laser.DialogTask;
import app.laser.GuideScreen;
import app.laser.HoldTouchListener;
import app.laser.InsetsListener;
import app.laser.LaserController;
import app.laser.LaserMenu;
import app.laser.LaserPanelView;
import app.laser.LicenceUtils;
import app.laser.LogoView;
import app.laser.LongClickConsumer;
import app.laser.TaskRunnable;
import app.laser.UiFactory;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The whole UI hangs off rootLayout, and every screen change goes through showSection, so fields
 * such as laserSession or helpScreen are non-null only while their screen is shown.
 */
public final class Accueil extends Activity {
    public UiFactory ui;
    public FrameLayout rootLayout;
    public static final int HOME_SECTION = 0;
    private static final int SIMULATION_SECTION = 1, ABOUT_SECTION = 2, HELP_SECTION = 3, CONNECTION_SECTION = 4, REMOTE_SECTION = 5;
    /**
     * Only HELP_SECTION reads previousSection. It is written before the help screen is built and
     * stored under the key "avant" in the saved state.
     */
    public int section, previousSection; // previousSection: screen to return to when leaving the help screen
    public LaserMenu laserSession;
    public BluetoothLink bluetoothConnector;
    public GuideScreen helpScreen;
    public LaserController remoteController;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Returns before ui or rootLayout are created, so nothing else here may run. onDestroy
        // still calls releaseResources, which only reads the still-null controller,
        // connector, session and help fields.
        if (!LicenceUtils.isLicenced(this)) { startActivity(new Intent(this, Activation.class)); finish(); return; }
        ui = new UiFactory(this);
        rootLayout = new FrameLayout(this); rootLayout.setBackgroundColor(-1);
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(0));
        setContentView(rootLayout);
        // The back-invoked dispatcher exists only from API 33. Older versions reach goBack through
        // onBackPressed instead.
        if (Build.VERSION.SDK_INT >= 33)
            BackInvokedCompat.register(getOnBackInvokedDispatcher(), new BackCallback(this));
        // previousSection is restored after showSection runs, which records the section it leaves
        // (none yet here), so a help screen restored from state still knows where to return.
        showSection(state == null ? HOME_SECTION : state.getInt("section"));
        if (state != null) previousSection = state.getInt("avant");
    }

    @Override public void onSaveInstanceState(Bundle out) {
        // showSection has no build case for REMOTE_SECTION and would leave an empty root, so the
        // remote screen is saved as the connection screen it came from.
        out.putInt("section", section == REMOTE_SECTION ? CONNECTION_SECTION : section);
        out.putInt("avant", previousSection);
        super.onSaveInstanceState(out);
    }

    public void showSection(int value) {
        // ABOUT_SECTION never becomes the current section here; it falls back to the home screen.
        if (value == ABOUT_SECTION) value = HOME_SECTION;
        if (value == HELP_SECTION) {
            int current = section;
            // Entering help from the remote screen records CONNECTION_SECTION, for example section
            // 5 gives previousSection 4, so leaving help never tries to rebuild the remote screen.
            previousSection = current == REMOTE_SECTION ? CONNECTION_SECTION : current;
        }
        // Resources are released before the views go, and section is set before building because
        // createHeader reads it to decide whether to add a help button.
        releaseResources(); rootLayout.removeAllViews(); section = value;
        switch (value) {
            case HOME_SECTION: buildHome(); break;
            case SIMULATION_SECTION: buildSimulation(); break;
            case HELP_SECTION: buildHelp(); break;
            case CONNECTION_SECTION: buildConnection(); break;
            // REMOTE_SECTION and any unknown value build nothing here, so the root stays empty
            // after the clear.
            default: break;
        }
    }

    private void buildHome() {
        LinearLayout root = ui.row(true); root.setGravity(Gravity.TOP);
        root.setBackgroundColor(-985862);
        // The title below takes weight 1 with zero width, so it fills whatever the logo and the
        // two buttons leave in the header.
        LinearLayout header = ui.section(root); header.setMinimumHeight(ui.dp(60));
        header.addView(ui.logo(), ui.dp(96), ui.dp(48));
        TextView title = ui.title("Télécommande", 20);
        title.setPadding(ui.dp(14), 0, ui.dp(8), 0); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button about = ui.button("À propos", new DialogTask(ui, 2), false);
        LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); aboutParams.rightMargin = ui.dp(10); header.addView(about, aboutParams);
        header.addView(ui.button("Aide", new AccueilAction(this, 5), false));
        // The scroll view gets zero height with weight 1, so it takes all vertical space under the
        // header. fillViewport lets the body stretch to at least that height.
        ScrollView scroll = new ScrollView(ui.activity); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = ui.row(true); body.setPadding(ui.unit, ui.dp(14), ui.unit, ui.dp(14)); scroll.addView(body, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel is horizontal. The laser view and the text column below each get zero width
        // and weight 1, so they split the width in equal halves.
        LinearLayout panel = ui.row(false); panel.setMinimumHeight(ui.dp(195)); body.addView(panel, new LinearLayout.LayoutParams(-1, -2, 1));
        View laserImage = new LogoView(ui);
        GradientDrawable imageShape = new GradientDrawable();
        imageShape.setColor(-14401920);
        imageShape.setCornerRadius(ui.dp(22));
        laserImage.setBackground(imageShape);
        laserImage.setContentDescription("Laser rotatif LEVALIGN expert");
        panel.addView(laserImage, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout copy = ui.row(true); copy.setGravity(Gravity.CENTER_VERTICAL); copy.setPadding(ui.unit, ui.dp(6), 0, ui.dp(6)); panel.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView eyebrow = ui.text("TÉLÉCOMMANDE BLUETOOTH", 12); eyebrow.setTextColor(-16747136); eyebrow.setLetterSpacing(0.08f); copy.addView(eyebrow);
        // The heading is 27 on large screens and 21 otherwise.
        TextView heading = ui.title("LEVALIGN expert", ui.wide ? 27 : 21); heading.setPadding(0, ui.dp(4), 0, ui.dp(16)); copy.addView(heading);
        copy.addView(ui.button("Connecter le laser", new AccueilAction(this, 6), true), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams simulationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); simulationParams.topMargin = ui.dp(10);
        copy.addView(ui.button("Simulation", new AccueilAction(this, 4), false), simulationParams);
        rootLayout.addView(root, -1, -1);
    }

    private void buildSimulation() {
        LinearLayout root = createHeader("Laser");
        Button[] rowButtons = new Button[2];
        LaserMenu session = new LaserMenu(this, ui);
        // Storing the session before building lets releaseResources clear its handler when the
        // screen is left.
        laserSession = session;
        AccueilAction connect = new AccueilAction(this, 7);
        // Clears any callbacks or messages already queued on the new session's handler before the
        // screen is built.
        session.handler.removeCallbacksAndMessages(null);
        Accueil activity = session.activity;
        UiFactory helper = session.viewFactory;
        // LaserPanelView builds its content area inside root under the header and exposes the six
        // key buttons used below.
        session.panel = new LaserPanelView(activity, helper, root);
        LinearLayout content = session.panel.contentLayout;
        session.addRow(content, 12, -6667520, true).setText("SIMULATION  ·  Hors ligne");
        content.addView(helper.button("Connecter un laser", connect, true), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These four labels are assigned before refresh at the end, which runs only after every
        // view field of the session is set.
        session.titleView = session.addRow(content, 14, -15455918, true);
        session.subtitleView = session.addRow(content, 20, -15455918, true);
        session.detailView = session.addRow(content, 13, -14337186, false);
        session.hintView = session.addRow(content, 13, -12033922, false);
        LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        content.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        session.deviceButton = helper.button("Appareil", new TaskRunnable(session, 2), false);
        session.scanButton = helper.button("Balayage", new TaskRunnable(session, 3), false);
        session.cancelButton = helper.button("Annuler", new TaskRunnable(session, 0), false);
        rowButtons[0] = session.deviceButton;
        rowButtons[1] = session.scanButton;
        // The device and scan buttons share one row with equal weight, so each takes half the
        // width. The cancel button goes full width underneath.
        for (Button button : rowButtons) {
            button.setTextSize(13); button.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(helper.dp(2), helper.dp(5), helper.dp(2), 0); row.addView(button, params);
        }
        content.addView(session.cancelButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button[] keys = session.panel.buttons;
        // Key positions in panel.buttons do not match the ButtonClickListener codes: index 2
        // (down) gets code 4, and index 4 (right) gets code 3. Keep both lists in step when changing
        // either.
        session.menuButton = keys[0];
        session.leftButton = keys[1];
        session.decreaseButton = keys[2];
        session.increaseButton = keys[3];
        session.rightButton = keys[4];
        session.powerButton = keys[5];
        session.menuButton.setOnClickListener(new ButtonClickListener(session, 1));
        session.leftButton.setOnClickListener(new ButtonClickListener(session, 2));
        session.rightButton.setOnClickListener(new ButtonClickListener(session, 3));
        session.decreaseButton.setOnClickListener(new ButtonClickListener(session, 4));
        session.increaseButton.setOnClickListener(new ButtonClickListener(session, 5));
        session.powerButton.setOnClickListener(new ButtonClickListener(session, 0));
        // Only the hold key gets a touch listener. The long-click blocker and the null tooltip
        // keep a long press from producing long-click or tooltip behaviour on that key.
        session.menuButton.setOnTouchListener(new HoldTouchListener(session));
        session.menuButton.setOnLongClickListener(new LongClickConsumer());
        session.menuButton.setTooltipText(null);
        session.reset();
    }

    /**
     * Used for every line of the connection screen, giving each view full width and the same side
     * margins.
     */
    public void addRow(LinearLayout list, TextView view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(5));
        list.addView(view, params);
    }

    /**
     * Shows exactly one of three states: a permission request when API 31+ lacks
     * BLUETOOTH_CONNECT, a direct-connect option when an adapter exists and is enabled, or
     * otherwise advice to turn Bluetooth on with settings and retry buttons.
     */
    private void buildConnection() {
        LinearLayout root = createHeader("Connexion au laser");
        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(ui.dp(5), ui.dp(8), ui.dp(5), ui.dp(18));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addRow(list, ui.text("Connexion Bluetooth", 21));
        addRow(list, ui.text("LEVALIGN expert · Un seul laser à la fois, sans jumelage Android.", 15));
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            addRow(list, ui.button("Autoriser les appareils à proximité", new AccueilAction(this, 0), true));
            addRow(list, ui.text("Cette autorisation permet de se connecter au laser par Bluetooth.", 15));
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        // A missing BluetoothManager or a device with no adapter both end in the "turn Bluetooth
        // on" branch.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            addRow(list, ui.button("Connexion directe au laser", new ActionRunnable(this, adapter, 0), true));
            addRow(list, ui.button("Quelle référence saisir ?", new AccueilAction(this, 3), false));
            return;
        }
        addRow(list, ui.text("Activez le Bluetooth du téléphone pour connecter le laser.", 16));
        addRow(list, ui.button("Réglages Bluetooth Android", new AccueilAction(this, 1), false));
        addRow(list, ui.button("Réessayer", new AccueilAction(this, 2), false));
    }

    /**
     * Builds the top bar shared by inner screens and attaches it to rootLayout before returning,
     * so callers add their content below it. The back button is always child 0 of the header and
     * the title child 1, which buildHelp relies on.
     */
    public LinearLayout createHeader(String screenTitle) {
        // The help button is left out when the current section is already help, which is why
        // showSection assigns section before building.
        AccueilAction back = new AccueilAction(this, 8); AccueilAction help = section == HELP_SECTION ? null : new AccueilAction(this, 9);
        LinearLayout root = ui.row(true); root.setGravity(Gravity.TOP); root.setBackgroundColor(-985862);
        LinearLayout header = ui.section(root);
        Button backButton = ui.button("←", back, false); backButton.setTextSize(23); backButton.setContentDescription("Retour"); backButton.setPadding(0, 0, 0, 0);
        header.addView(backButton, ui.dp(48), ui.dp(48));
        TextView t = ui.title(screenTitle, ui.wide ? 21 : 18); t.setPadding(ui.dp(12), 0, ui.dp(8), 0); header.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (help != null) header.addView(ui.button("Aide", help, false));
        rootLayout.addView(root, -1, -1);
        return root;
    }

    private void buildHelp() {
        helpScreen = new GuideScreen(this, ui);
        GuideScreen guide = helpScreen;
        LinearLayout root = createHeader("Aide");
        // With no pages the help screen keeps the plain "Aide" header and shows no body.
        if (guide.pages.isEmpty()) return;
        // the header's title is replaced by chapter tabs
        LinearLayout tabHeader = (LinearLayout) root.getChildAt(0);
        // Index 1 is the title: index 0 is the back button, and createHeader adds no help button
        // while section is help.
        tabHeader.removeViewAt(1);
        for (int i = 0; i < guide.headings.size(); i++) {
            Button tab = guide.helper.button((String) guide.headings.get(i), new ActionTask(guide, i, 0), false); tab.setTextSize(14); tab.setPadding(guide.helper.dp(4), 0, guide.helper.dp(4), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.leftMargin = guide.helper.dp(6); tabHeader.addView(tab, params); guide.tabButtons.add(tab);
        }
        // The two zoom buttons pass -2 and 2 as the ActionTask value with mode 1, unlike the tabs,
        // which pass a chapter index with mode 0.
        for (int delta : new int[]{-2, 2}) {
            View zoom = guide.helper.button(delta < 0 ? "A−" : "A+", new ActionTask(guide, delta, 1), false); zoom.setContentDescription(delta < 0 ? "Réduire le texte" : "Agrandir le texte"); zoom.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(guide.helper.dp(48), guide.helper.dp(48)); params.leftMargin = guide.helper.dp(5); tabHeader.addView(zoom, params);
        }
        // helpBody keeps the default horizontal orientation, so the chapter list and the content
        // area sit side by side at weights 0.34 and 0.66.
        LinearLayout helpBody = new LinearLayout(guide.activity); helpBody.setPadding(guide.helper.dp(10), guide.helper.dp(9), guide.helper.dp(10), guide.helper.dp(9));
        root.addView(helpBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        guide.tabScroll = new ScrollView(guide.activity); LinearLayout tabContent = new LinearLayout(guide.activity); tabContent.setOrientation(LinearLayout.VERTICAL); guide.tabBar = tabContent; guide.tabScroll.addView(tabContent);
        helpBody.addView(guide.tabScroll, new LinearLayout.LayoutParams(0, -1, 0.34f));
        guide.contentScroll = new ScrollView(guide.activity); guide.styleBackground(guide.contentScroll, -1, 15);
        guide.contentLayout = new LinearLayout(guide.activity); guide.contentLayout.setOrientation(LinearLayout.VERTICAL); guide.contentLayout.setPadding(guide.helper.dp(18), guide.helper.dp(12), guide.helper.dp(18), guide.helper.dp(14)); guide.contentScroll.addView(guide.contentLayout);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, -1, 0.66f); contentParams.leftMargin = guide.helper.dp(8); helpBody.addView(guide.contentScroll, contentParams);
        // Called last, because the tab bar, content scroll and content layout must all be assigned
        // before the first chapter is shown.
        guide.showChapter(0);
    }

    public void goBack() {
        int current = section;
        // Home finishes the activity. Help returns to previousSection, remote returns to
        // connection, and every other screen returns home. For example, back from simulation (1)
        // shows home (0).
        if (current == HOME_SECTION) finish(); else showSection(current == HELP_SECTION ? previousSection : current == REMOTE_SECTION ? CONNECTION_SECTION : HOME_SECTION);
    }
    @Override public void onBackPressed() { goBack(); }

    /**
     * Leaving the remote screen when the activity stops makes showSection release the Bluetooth
     * connector. A restart then shows the connection screen.
     */
    @Override public void onStop() { if (section == REMOTE_SECTION) showSection(CONNECTION_SECTION); super.onStop(); }

    @Override public void onPause() {
        LaserController controller = remoteController;
        if (controller != null) controller.reset();
        BluetoothLink connector = this.bluetoothConnector;
        // Pausing resets the controller and the repeating-command state but leaves the connector
        // and its socket open; only releaseResources closes them.
        if (connector != null) { connector.pendingKey = 0; connector.releaseDeadline = 0L; connector.holding = false; }
        super.onPause();
    }

    @Override public void onDestroy() { releaseResources(); super.onDestroy(); }

    public void releaseResources() {
        LaserController controller = remoteController;
        if (controller != null) { controller.reset(); remoteController = null; }
        BluetoothLink connector = this.bluetoothConnector;
        if (connector != null) {
            // stopped is set and repeating state reset before the reader thread is interrupted and
            // the socket closed. Nulling each field afterwards makes a second call do nothing.
            connector.stopped = true; connector.pendingKey = 0; connector.releaseDeadline = 0L; connector.holding = false;
            Thread reader = connector.thread;
            if (reader != null) reader.interrupt();
            connector.closeSocket();
            bluetoothConnector = null;
        }
        LaserMenu session = this.laserSession;
        if (session != null) { session.handler.removeCallbacksAndMessages(null); laserSession = null; }
        // The help screen holds no resources to stop here; dropping the reference is all that
        // happens.
        if (helpScreen != null) { helpScreen = null; }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only request code 7 is handled, and only while the connection screen is still showing.
        // Rebuilding it picks up a newly granted permission.
        if (code == 7 && section == CONNECTION_SECTION) {
            showSection(CONNECTION_SECTION);
            // If the permission is still missing after the rebuild, a toast explains that help and
            // simulation stay available.
            if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Accès refusé. L’aide et la simulation restent disponibles.", Toast.LENGTH_LONG).show();
        }
    }
}
