/*
 * Builds and drives a single chat screen entirely in code: a header with a model bar, a scrolling
 * message list, a mode chip row, an attachment label and a composer bar, all reading and writing
 * state held on the LocalApp application object. update() is the one refresh point. It is
 * registered as app.observer between onStart and onStop, and rebuilds the message views when the
 * chat or its message count changes; otherwise it patches the streaming answer in place. Panels
 * for the menu, models, history, settings and about are bottom dialogs built by the inner Sheet
 * class. Document-picker results for attaching text, exporting a chat and exporting a generated
 * project come back through onActivityResult by request code. Most actions pass through ready(),
 * which refuses them while app.busy is set.
 */
package pl.briretro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    LocalApp app;
    /**
     * View references are kept as fields so update() can change text, colors and visibility
     * directly instead of searching the tree on every refresh.
     */
    LinearLayout root, messages; ScrollView scroll; TextView status, modelLabel, send, footer, attachmentLabel, headerTitle, exportProjectAction; EditText input;
    LinearLayout welcomeSuggestions;
    HorizontalScrollView modeSelector;
    /**
     * rendered and renderedId hold the message count and chat id last drawn; -1 forces the first
     * update() to rebuild. answerView and answerContainer point at the plain TextView of a
     * streaming answer and its bubble, so it can be swapped for a rich view when it finishes.
     * pendingProjectFiles carries files prepared before the folder picker opens until its result
     * arrives.
     */
    final List<TextView> modeButtons = new ArrayList<>(), assistantLabels = new ArrayList<>(); int rendered = -1; String renderedId = ""; TextView answerView; LinearLayout answerContainer; boolean displayedCodingModel; Map<String, String> pendingProjectFiles;
    /**
     * Order matters here: root must exist before header() and composer() add to it, and the scroll
     * area is added between them so it sits between the header and the composer.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); app = (LocalApp) getApplication();
        getWindow().setStatusBarColor(0xFF10121C); getWindow().setNavigationBarColor(0xFF10121C);
        root = column(); root.setBackgroundColor(0xFF10121C); root.setPadding(dp(20), dp(10), dp(20), dp(8));
        // From API 30 the padding adds system bar and keyboard insets so the composer stays above
        // the keyboard; it is recomputed from the base values on each callback, so repeated
        // callbacks never accumulate. Older versions fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            root.setPadding(dp(20), dp(10)+systemInsets.top, dp(20), dp(8)+systemInsets.bottom);
            return insets;
        }); else root.setFitsSystemWindows(true); setContentView(root);
        header(); scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        // LayoutParams(-1, 0, 1) means MATCH_PARENT width and zero height with weight 1, so the
        // message list takes whatever height the header and composer leave.
        messages = column(); messages.setPadding(0, dp(6), 0, dp(12)); scroll.addView(messages); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The saved draft is restored before the first update(), which dereferences views created
        // by both header() and composer(), so it can only run after them.
        composer(); if(saved != null) input.setText(saved.getString("draft", "")); update();
    }
    /**
     * Lays out the title row with a new-chat button and a menu button, then a tappable model bar
     * that opens models(), then the status line; update() fills modelLabel and status.
     */
    void header(){
        LinearLayout row = row(); row.addView(iconTile("spark", 0xFFC4B5FD, 0xFF312B49, 42));
        LinearLayout titles=column(); headerTitle=text("BrireTro",23,0xFFF3F2FC,true); titles.addView(headerTitle); titles.addView(text("Twoja przestrzeń do myślenia",11,0xFFA5ADC4,false));
        LinearLayout.LayoutParams titleP=new LinearLayout.LayoutParams(0,-2,1); titleP.setMargins(dp(12),0,dp(6),0); row.addView(titles,titleP);
        // Starting a new chat is blocked while an operation runs; ready() shows the reason.
        row.addView(iconButton("plus", "Nowa rozmowa", v->{ if(ready()) app.newChat(); }));
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(dp(46),dp(46)); mp.leftMargin=dp(8); row.addView(iconButton("menu", "Otwórz menu", this::menu),mp); root.addView(row);
        LinearLayout model=row(); model.setPadding(dp(13),dp(9),dp(10),dp(9)); Ui.surface(model,0xFF191D2B,16,0xFF30364B,true);
        model.addView(new Ui.Icon(this,"shield",0xFF8BE0C4), new LinearLayout.LayoutParams(dp(18),dp(18)));
        modelLabel=text("",12,0xFF8BE0C4,true); LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(0,-2,1); ml.leftMargin=dp(9); model.addView(modelLabel,ml);
        model.addView(new Ui.Icon(this,"chevron",0xFFA5ADC4), new LinearLayout.LayoutParams(dp(16),dp(16))); model.setOnClickListener(v->models()); model.setContentDescription("Wybierz model AI"); model.setFocusable(true);
        LinearLayout.LayoutParams bar=new LinearLayout.LayoutParams(-1,dp(48)); bar.topMargin=dp(18); root.addView(model,bar);
        status=text("",11, 0xFFA5ADC4,false); status.setPadding(dp(2),dp(9),0,dp(4)); root.addView(status);
    }
    void composer(){
        modeSelector = new HorizontalScrollView(this); modeSelector.setHorizontalScrollBarEnabled(false); modeSelector.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER); modeSelector.setFillViewport(true);
        LinearLayout modeRow=row(); modeRow.setGravity(Gravity.CENTER); modeRow.setPadding(0,dp(7),0,dp(10));
        // Chips exist only for modes 0, 1, 2 and 4. The tag stores the mode index so update() can
        // compare it with app.mode; mode 3 is reached only through the welcome card. The last chip
        // gets no right margin, so the row stays centered.
        for (int i:new int[]{0,1,2,4}){int index=i; TextView chip=text(LocalApp.MODES[i],12,0xFFA5ADC4,true); chip.setTag(i); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(22),0,dp(22),0); chip.setOnClickListener(v->{if(ready()){app.mode=index; update();}}); chip.setFocusable(true); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-2,dp(48)); cp.rightMargin=i==4?0:dp(24); modeRow.addView(chip,cp); modeButtons.add(chip);}
        modeSelector.addView(modeRow); root.addView(modeSelector);
        // Whether this button shows is decided in update(), not here.
        exportProjectAction=Ui.button(this,"Eksportuj projekt do Code on the Go  →",false,v->{if(ready()) exportAndroidProject();}); LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(-1,dp(46)); ep.topMargin=dp(6); ep.bottomMargin=dp(6); root.addView(exportProjectAction,ep);
        // Tapping the label clears the attachment, and update() then hides it because the text is
        // empty.
        attachmentLabel=text("",12,0xFF8BE0C4,false); attachmentLabel.setPadding(dp(4),dp(8),dp(4),dp(8)); attachmentLabel.setOnClickListener(v->{if(ready()){app.attachment=""; update();}}); root.addView(attachmentLabel);
        LinearLayout bar=row(); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setClipChildren(false); bar.setClipToPadding(false); bar.setPadding(dp(8),dp(8),dp(8),dp(8));
        Ui.surface(bar,0xFF191D2B,24,0xFF30364B,false);
        bar.addView(iconButton("plus", "Dołącz plik tekstowy", v->attach()),new LinearLayout.LayoutParams(dp(46),dp(46)));
        input=new EditText(this); input.setTextSize(15); input.setTextColor(0xFFF3F2FC); input.setHintTextColor(0xFFA5ADC4); input.setHint("Co dziś wymyślimy?");
        input.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); input.setMinLines(1); input.setMaxLines(5); input.setMinHeight(dp(48)); input.setBackgroundColor(0); input.setPadding(dp(8),dp(12),dp(8),dp(10)); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); bar.addView(input,new LinearLayout.LayoutParams(0,-2,1));
        // The send button also acts as stop: while busy, a tap calls app.stop() and sends nothing.
        send = Ui.button(this, "↑", true, v -> {
            if(app.busy){app.stop(); return;}
            String text=input.getText().toString(); if(text.trim().isEmpty()) return; app.send(text);
            // Staying busy after app.send means the message was accepted, so only then is the
            // input cleared and notification permission requested. If it was refused with an
            // error, the error is toasted. If it was refused with no error, the model sheet opens.
            // Refused text stays in the field.
            if(app.busy){input.setText(""); requestNotificationPermissionOnce();} else if(!app.error.isEmpty()) toast(app.error); else models();
        });
        send.setTextSize(24); send.setIncludeFontPadding(false); send.setMinWidth(0); send.setMinHeight(0); send.setPadding(0,0,0,0);
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(46), dp(46)); sp.leftMargin=dp(4); bar.addView(send,sp); root.addView(bar);
        footer=text("Tylko na Twoim telefonie  ·  AI może się mylić",10,0xFFA5ADC4,false); footer.setGravity(Gravity.CENTER); footer.setPadding(0,dp(10),0,dp(2)); root.addView(footer);
    }
    /**
     * The observer is set only while started, so changes made in the background never touch
     * stopped views; calling update() here catches up on anything that changed meanwhile.
     */
    @Override protected void onStart(){super.onStart(); app.observer=this::update; update();}
    @Override protected void onStop(){super.onStop(); app.observer=null;}
    /**
     * Rich message views are destroyed explicitly before the activity goes, through the same path
     * a rebuild uses.
     */
    @Override protected void onDestroy(){ discardRenderedMessages(); super.onDestroy(); }
    /**
     * The draft is stored so it survives recreation; onCreate reads it back under the same "draft"
     * key.
     */
    @Override protected void onSaveInstanceState(Bundle saved){saved.putString("draft", input.getText().toString()); super.onSaveInstanceState(saved);}
    /**
     * In the layout params used throughout, -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    int dp(int v){return Ui.dp(this,v);} LinearLayout column(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;} LinearLayout row(){LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;}
    TextView text(String s,int sp,int c,boolean b){return Ui.text(this,s,sp,c,b);}
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Asks at most once. It returns below API 33, when permission is already granted, or when the
     * stored flag is set. The flag is written before the request, so a denial is never asked
     * again.
     */
    void requestNotificationPermissionOnce(){ if(Build.VERSION.SDK_INT<33||checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED||app.prefs.getBoolean("notificationPermissionAsked",false)) return; app.prefs.edit().putBoolean("notificationPermissionAsked",true).apply(); requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},4); }
    /**
     * Gate for actions that must not run during generation or other work; it returns false and
     * toasts while app.busy is set.
     */
    boolean ready(){if(!app.busy) return true; toast("Najpierw zatrzymaj bieżącą operację."); return false;}
    FrameLayout iconTile(String name,int color,int bg,int size){FrameLayout tile=new FrameLayout(this); Ui.surface(tile,bg,14,0,false); tile.setLayoutParams(new LinearLayout.LayoutParams(dp(size),dp(size))); tile.addView(new Ui.Icon(this,name,color),new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); return tile;}
    /**
     * The second surface call restyles the tile with a 16 corner radius and a border, on top of
     * the plain tile background.
     */
    View iconButton(String name,String description,View.OnClickListener listener){FrameLayout b=iconTile(name,0xFFF3F2FC,0xFF191D2B,46); Ui.surface(b,0xFF191D2B,16,0xFF30364B,true); b.setContentDescription(description); b.setFocusable(true); b.setOnClickListener(listener); return b;}
    /**
     * gap adds a 1px-wide empty view of the given height as vertical spacing.
     */
    void gap(LinearLayout box,int value){box.addView(new View(this),new LinearLayout.LayoutParams(1,dp(value)));} void section(LinearLayout box,String label){TextView t=text(label,11,0xFFA5ADC4,true);t.setLetterSpacing(.1f);t.setPadding(0,dp(18),0,dp(10));box.addView(t);}
    /**
     * Returns the text after the first '·', trimmed; for example "Tier · Name" gives "Name". A
     * name without the separator comes back whole, and no chosen model gives "".
     */
    String shortModel(){String name=app.prefs.getString("modelName",""); int separator=name.indexOf('·'); return separator<0?name:name.substring(separator+1).trim();}
    void update(){
        // Coding mode follows the stored model path alone, so choosing a model switches the title,
        // hides the mode chips and enables the export action.
        boolean coding = ModelCatalog.isCodingModel(app.prefs.getString("model",""));
        headerTitle.setText(coding ? "LocalCoder" : "BrireTro");
        modeSelector.setVisibility(coding ? View.GONE : View.VISIBLE);
        LocalApp.Msg lastMessage = app.current.messages.isEmpty() ? null : app.current.messages.get(app.current.messages.size()-1);
        // Export is offered only with a coding model, while idle, when the last message is a
        // non-empty assistant reply.
        exportProjectAction.setVisibility(coding && !app.busy && lastMessage!=null && "assistant".equals(lastMessage.role) && !lastMessage.text.isEmpty() ? View.VISIBLE : View.GONE);
        // Existing assistant headings are relabeled only when the coding state flips; new headings
        // pick up displayedCodingModel in message().
        if(displayedCodingModel!=coding){ for(TextView label:assistantLabels) label.setText(coding ? "Local Coder" : "LOKAL AI"); displayedCodingModel=coding; }
        String name=shortModel(); boolean web=app.prefs.getBoolean("webSearch",false);
        modelLabel.setText(name.isEmpty()?"Wybierz model  ·  zacznij lokalnie":name+(web?"  ·  sieć włączona":"  ·  gotowy offline"));
        // An error takes precedence over the status text and is shown in a warmer color.
        status.setText(app.error.isEmpty()?app.status:app.error); status.setTextColor(app.error.isEmpty()?0xFFA5ADC4:0xFFFFB9B2);
        footer.setText(app.prefs.getBoolean("webSearch",false)?"Model lokalny  ·  pytanie trafia do wyszukiwarki":"Tylko na Twoim telefonie  ·  AI może się mylić");
        send.setText(app.busy?"■":"↑"); send.setContentDescription(app.busy?"Zatrzymaj generowanie":"Wyślij wiadomość"); input.setEnabled(!app.busy);
        for(TextView b:modeButtons){boolean on=(int)b.getTag()==app.mode;b.setSelected(on);b.setTextColor(on?0xFFC4B5FD:0xFFA5ADC4);Ui.surface(b,on?0xFF302B46:0xFF10121C,24,on?0xFF5B4C7D:0xFF30364B,true);}
        // The screen stays on only while app.busy is set, so long work is not cut off by the
        // display timing out.
        if(app.busy) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Shows the attachment length in characters; a 1200-character text reads "Tekst · 1200
        // znaków".
        attachmentLabel.setVisibility(app.attachment.isEmpty()?View.GONE:View.VISIBLE); attachmentLabel.setText("Tekst · "+app.attachment.length()+" znaków  ×  Usuń");
        // Measured before any rebuild, because removing views changes the height. For example,
        // content 2000, viewport 800 and scrollY 1150 leave 50, which is under dp(100), so the
        // list keeps following the bottom.
        boolean followed=messages.getHeight()-scroll.getHeight()-scroll.getScrollY()<dp(100);
        // Rebuild the list only when the chat or its message count changed; otherwise refresh the streamed answer in place.
        if(rendered!=app.current.messages.size()||!renderedId.equals(app.current.id)){ rendered=app.current.messages.size(); renderedId=app.current.id; discardRenderedMessages(); answerView=null; answerContainer=null; if(rendered==0){ welcome(); scroll.post(()->scroll.scrollTo(0,0)); } for(LocalApp.Msg m:app.current.messages) message(m); followed=true; }
        else if(answerView!=null && rendered>0){ LocalApp.Msg last=app.current.messages.get(rendered-1); if(last.role.equals("assistant")) { if(!app.busy && !last.text.isEmpty()) showFinishedAnswer(last.text); else answerView.setText(display(last.text)); } }
        // welcomeSuggestions is non-null only when the last rebuild drew the welcome screen; its
        // cards are hidden under a coding model.
        if(welcomeSuggestions!=null) welcomeSuggestions.setVisibility(coding?View.GONE:View.VISIBLE);
        // Posted so it runs after layout has measured the new content. A rebuild forces followed,
        // so a freshly loaded chat opens at its end.
        if(followed && rendered>0) scroll.post(()->scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }
    /**
     * Drawn only for an empty chat: a hero card, then four prompt cards in two rows of two.
     */
    void welcome(){
        FrameLayout hero=new FrameLayout(this); Ui.surface(hero,0xFF211F35,26,0xFF36304E,false); hero.setClipToOutline(true); hero.addView(new Ui.Glow(this),new FrameLayout.LayoutParams(-1,-1));
        LinearLayout pad=column(); pad.setPadding(dp(22),dp(25),dp(22),dp(25)); TextView eyebrow=text("DOBRZE BYĆ U SIEBIE",10,0xFFC4B5FD,true); eyebrow.setLetterSpacing(.13f); pad.addView(eyebrow); gap(pad,17);
        TextView title=text("Małe pytanie.\nWielkie pomysły.",30,0xFFF3F2FC,true); title.setLineSpacing(dp(1),1f); pad.addView(title); gap(pad,14);
        TextView copy=text("Pisz, odkrywaj i twórz.\nTwoja AI, w Twoim telefonie.",14,0xFFA5ADC4,false); copy.setLineSpacing(dp(3),1f); pad.addView(copy); hero.addView(pad,new FrameLayout.LayoutParams(-1,-2)); messages.addView(hero,new LinearLayout.LayoutParams(-1,-2));
        welcomeSuggestions=column(); section(welcomeSuggestions,"OD CZEGO ZACZNIEMY?");
        // Each card passes its mode index (1, 2, 3, 0) and a prompt prefix; the left flag decides
        // which side gets the 5dp gutter.
        LinearLayout first=row(), second=row(); addPrompt(first,"write","Ubierz w słowa","Teksty z dobrym brzmieniem",0xFFC4B5FD,1,"Pomóż mi napisać ",true); addPrompt(first,"book","Zrozum więcej","Proste wyjaśnienia",0xFF8BE0C4,2,"Wyjaśnij mi prostymi słowami ",false);
        addPrompt(second,"code","Stwórz coś","Kod i nowe możliwości",0xFF96C6FF,3,"Pomóż mi napisać kod, który ",true); addPrompt(second,"spark","Złap pomysł","Świeże spojrzenie",0xFFF1C58D,0,"Zaproponuj 5 pomysłów na ",false);
        welcomeSuggestions.addView(first); gap(welcomeSuggestions,10); welcomeSuggestions.addView(second); messages.addView(welcomeSuggestions);
    }
    void addPrompt(LinearLayout row,String icon,String title,String sub,int color,int mode,String prompt,boolean left){
        LinearLayout c=column(); c.setPadding(dp(15),dp(16),dp(12),dp(16)); Ui.surface(c,0xFF191D2B,20,0xFF30364B,true); c.addView(new Ui.Icon(this,icon,color),new LinearLayout.LayoutParams(dp(23),dp(23))); gap(c,13); c.addView(text(title,15,0xFFF3F2FC,true)); gap(c,5); c.addView(text(sub,11,0xFFA5ADC4,false));
        // The mode-3 card asks first whether plain code or an app project is wanted; the others
        // fill the composer directly.
        c.setOnClickListener(v->{ if(ready()) { if(mode==3) chooseCodeOrApk(prompt); else fillPrompt(mode,prompt);} }); c.setFocusable(true); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); if(left)p.rightMargin=dp(5); else p.leftMargin=dp(5); row.addView(c,p);
    }
    /**
     * The mode is set before update() so the matching chip is highlighted right away.
     */
    void fillPrompt(int mode,String prompt){app.mode=mode; setDraft(prompt); update();}
    /**
     * The cursor goes to the end so typing continues the prompt prefix.
     */
    void setDraft(String prompt){input.setText(prompt); input.setSelection(input.length()); input.requestFocus();}
    void chooseCodeOrApk(String prompt){
        // The negative button fills mode 3 with the card's prompt; the positive button goes to the
        // coding-model flow with its own prompt.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Stwórz coś").setMessage("Chcesz przygotować aplikację na telefon do zbudowania jako APK czy potrzebujesz samego kodu? APK powstanie po eksporcie projektu i zbudowaniu go w Code on the Go.").setNegativeButton("sam kod",(d,i)->fillPrompt(3,prompt)).setPositiveButton("plik APK",(d,i)->chooseCodingModel()).create(); dialog.show();
        // Buttons are fetched after show(), since AlertDialog creates them only then.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
    }
    void chooseCodingModel(){
        // Uses the first catalog entry marked codingOnly; with none the flow stops with a toast.
        ModelCatalog codingModel=null; for(ModelCatalog model:ModelCatalog.ALL) if(model.codingOnly){codingModel=model; break;}
        if(codingModel==null){toast("Brak modelu Programista."); return;}
        ModelCatalog coder=codingModel; String prompt="Stwórz aplikację na Androida, która ";
        // If the file is already on disk, the model is selected and the prompt filled at once.
        if(app.modelFile(coder).isFile()){app.select(coder); fillPrompt(3,prompt); return;}
        // The draft is filled before the download is handed to app.download, so the prompt is
        // waiting when it finishes; cancel leaves everything unchanged.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Model nie jest pobrany").setMessage("Do tworzenia aplikacji na telefon potrzebny jest model Programista (4,68 GB). Pobierz go teraz? Najlepiej użyć Wi-Fi.").setNegativeButton("Anuluj",null).setPositiveButton("Pobierz",(d,i)->{setDraft(prompt); app.download(coder);}).create(); dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
    }
    /**
     * Turns **text** pairs into bold spans and drops the markers; for example "a **b** c" becomes
     * "a b c" with "b" bold.
     */
    CharSequence display(String s){
        // While busy, an empty answer shows a waiting line instead of blank space. The non-greedy
        // DOTALL pattern closes each pair at the nearest marker, even across lines, and a lone **
        // stays as typed.
        if(s.isEmpty()) return app.busy?"Chwila, układam odpowiedź…":""; SpannableStringBuilder b=new SpannableStringBuilder(); Matcher m=Pattern.compile("\\*\\*(.+?)\\*\\*",Pattern.DOTALL).matcher(s); int i=0;
        while(m.find()){b.append(s.substring(i,m.start())); int start=b.length(); b.append(m.group(1)); b.setSpan(new StyleSpan(Typeface.BOLD),start,b.length(),SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE); i=m.end();}
        b.append(s.substring(i)); return b;
    }
    /**
     * RichMessageViews are gathered before removeAllViews so each can be destroyed afterwards.
     * welcomeSuggestions and assistantLabels are cleared because they point at views that were
     * just removed.
     */
    void discardRenderedMessages(){
        List<RichMessageView> old=new ArrayList<>(); collectRich(messages,old); messages.removeAllViews(); welcomeSuggestions=null; assistantLabels.clear();
        for(RichMessageView view:old) view.destroy();
    }
    /**
     * Depth-first search that stops at each RichMessageView and does not look inside it.
     */
    void collectRich(View view,List<RichMessageView> out){
        if(view instanceof RichMessageView) out.add((RichMessageView)view); else if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++) collectRich(group.getChildAt(i),out);}
    }
    /**
     * The callback handed to the rich view scrolls to the bottom only when the reader is already
     * within dp(140) of it, so reading older messages is not interrupted.
     */
    RichMessageView renderedAnswer(String text){ return new RichMessageView(this,text,()->{ if(messages.getHeight()-scroll.getHeight()-scroll.getScrollY()<dp(140)) scroll.post(()->scroll.fullScroll(ScrollView.FOCUS_DOWN)); }); }
    /**
     * Replaces the streaming TextView with a rich view in the same bubble. Both references are
     * cleared, so a later update() cannot swap it again and a second call does nothing.
     */
    void showFinishedAnswer(String text){
        if(answerView==null||answerContainer==null) return;
        answerContainer.removeView(answerView); answerContainer.addView(renderedAnswer(text),new LinearLayout.LayoutParams(-1,dp(24)));
        answerView=null; answerContainer=null;
    }
    void message(LocalApp.Msg m){
        boolean user=m.role.equals("user"); LinearLayout b=column(); b.setPadding(dp(17),dp(15),dp(17),dp(17)); Ui.surface(b,user?0xFF302B46:0xFF191D2B,22,user?0xFF48405F:0xFF30364B,false);
        // Assistant headings are collected so update() can relabel them when the model type
        // changes.
        LinearLayout head=row(); if(!user) head.addView(new Ui.Icon(this,"spark",0xFFC4B5FD),new LinearLayout.LayoutParams(dp(15),dp(15))); TextView heading=text(user?"TY":(displayedCodingModel?"Local Coder":"LOKAL AI"),10,user?0xFFA5ADC4:0xFFC4B5FD,true); if(!user) assistantLabels.add(heading); heading.setLetterSpacing(.1f); heading.setPadding(user?0:dp(7),0,0,0); head.addView(heading); b.addView(head); gap(b,10);
        // Only the last message of the current chat, from the assistant and while busy, counts as
        // streaming. It is compared by identity with the list's final entry.
        boolean streaming=!user&&app.busy&&m==app.current.messages.get(app.current.messages.size()-1);
        // A finished, non-empty assistant reply gets the rich view. Everything else uses a
        // selectable TextView: user text as typed, assistant text through display(). A streaming
        // view is remembered for in-place updates.
        if(!user&&!streaming&&!m.text.isEmpty()) b.addView(renderedAnswer(m.text),new LinearLayout.LayoutParams(-1,dp(24)));
        else{TextView result=text("",16,0xFFF3F2FC,false); result.setText(user?m.text:display(m.text)); result.setTextIsSelectable(true); result.setLineSpacing(dp(4),1f); b.addView(result); if(streaming){answerView=result; answerContainer=b;}}
        // User bubbles are indented 28dp from the left and assistant bubbles 5dp from the right,
        // which separates the two sides visually.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(user?dp(28):0,dp(6),user?0:dp(5),dp(6)); messages.addView(b,p);
    }
    /**
     * Builds one tappable panel row with an icon tile, a title, an optional subtitle (omitted when
     * empty) and a chevron.
     */
    View action(String icon,String title,String sub,int color,Runnable run){LinearLayout r=row(); r.setPadding(dp(12),dp(12),dp(12),dp(12)); Ui.surface(r,0xFF202536,18,0,true); r.addView(iconTile(icon,color,0xFF2B3145,40)); LinearLayout box=column(); box.addView(text(title,15,0xFFF3F2FC,true)); if(!sub.isEmpty()){gap(box,3); box.addView(text(sub,11,0xFFA5ADC4,false));} LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(dp(12),0,dp(7),0); r.addView(box,p); r.addView(new Ui.Icon(this,"chevron",0xFFA5ADC4),new LinearLayout.LayoutParams(dp(16),dp(16))); r.setFocusable(true); r.setOnClickListener(v->run.run()); return r;}
    /**
     * Every entry goes through menuItem, so each one is gated by ready() and closes the sheet
     * first. The delete button is added directly, with the same gate.
     */
    void menu(View anchor){Sheet s=new Sheet("Twoje centrum","Wszystko, czego potrzebujesz. W jednym miejscu."); section(s.box,"PRZESTRZEŃ DO ROZMOWY"); menuItem(s,"plus","Nowa rozmowa","Zacznij z czystą kartą",0xFFC4B5FD,()->app.newChat()); menuItem(s,"history","Historia rozmów","Zapisane lokalnie: "+app.chats.size(),0xFF96C6FF,this::history); menuItem(s,"spark","Modele AI",shortModel().isEmpty()?"Wybierz możliwości swojej AI":shortModel()+" · aktywny model",0xFF8BE0C4,this::models); section(s.box,"NARZĘDZIA I PREFERENCJE"); menuItem(s,"attach","Dołącz tekst","Pliki TXT i Markdown",0xFF96C6FF,this::attach); menuItem(s,"download","Eksportuj rozmowę","Zachowaj odpowiedzi w pliku TXT",0xFF8BE0C4,this::export); menuItem(s,"code","Eksportuj projekt Android","Zbuduj APK na telefonie w Code on the Go",0xFF96C6FF,this::exportAndroidProject); menuItem(s,"settings","Dostosuj AI","Twój styl, długość i instrukcje",0xFFC4B5FD,this::settings); section(s.box,"WIĘCEJ"); menuItem(s,"shield","O aplikacji","Prywatność i informacje · wersja 1.17",0xFFA5ADC4,this::about); TextView delete=Ui.button(this,"Usuń tę rozmowę",false,v->{if(ready()){s.dialog.dismiss(); deleteChat();}}); delete.setTextColor(0xFFF4AAA9); s.box.addView(delete); s.show();}
    /**
     * The sheet is dismissed before the action runs, so actions that open their own sheet never
     * stack on this one.
     */
    void menuItem(Sheet s,String icon,String title,String sub,int color,Runnable run){s.box.addView(action(icon,title,sub,color,()->{if(ready()){s.dialog.dismiss();run.run();}})); gap(s.box,8);}
    void models(){
        if(!ready()) return; Sheet s=new Sheet("Wybierz swoją AI","Pobierz raz. Rozmawiaj nawet bez internetu.");
        ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo(); ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Total RAM is shown in decimal gigabytes with no decimals under the Polish locale;
        // 7_800_000_000 bytes shows as 8.
        TextView device=text(String.format(Locale.forLanguageTag("pl"),"TWÓJ TELEFON  ·  %.0f GB RAM",memory.totalMem/1_000_000_000.0),11,0xFF8BE0C4,true); device.setPadding(0,dp(12),0,dp(14)); s.box.addView(device);
        // tiers, desc and colors are read with the catalog index i, so each needs at least as many
        // entries as ModelCatalog.ALL.
        String[] tiers={"Lekka i szybka","Złoty środek","Więcej możliwości","Jeszcze krok dalej","Programista"};
        String[] desc={"Do prostych pytań i krótkich odpowiedzi.","Równowaga między jakością a szybkością.","Do bardziej wymagających pomysłów i zadań.","Qwen3 8B: dodatkowy wariant do trudniejszych pytań, pisania i kodu. Nadal całkowicie lokalnie.","Qwen2.5-Coder 7B: kod aplikacji Android i innych projektów. Model nie kompiluje sam gotowego APK."};
        int[] colors={0xFF96C6FF,0xFF8BE0C4,0xFFC4B5FD,0xFFF1C58D,0xFF96C6FF};
        // A model counts as active when the stored "model" path equals this file's absolute path.
        for(int i=0;i<ModelCatalog.ALL.length;i++){ModelCatalog m=ModelCatalog.ALL[i]; boolean downloaded=app.modelFile(m).isFile(); boolean active=app.prefs.getString("model","").equals(app.modelFile(m).getAbsolutePath());
            // The name after '·' is shown; without one, indexOf gives -1 and the +1 keeps the
            // whole name.
            LinearLayout c=column(); c.setPadding(dp(17),dp(17),dp(17),dp(17)); Ui.surface(c,active?0xFF2A2840:0xFF202536,22,active?0xFF8170AF:0xFF30364B,false); LinearLayout head=row(); head.addView(text(tiers[i],18,0xFFF3F2FC,true),new LinearLayout.LayoutParams(0,-2,1)); head.addView(text(active?"AKTYWNY":downloaded?"GOTOWY":"DO POBRANIA",9,active?0xFF8BE0C4:0xFFA5ADC4,true)); c.addView(head); gap(c,7); c.addView(text(m.name.substring(m.name.indexOf('·')+1).trim(),12,colors[i],true)); gap(c,10); c.addView(text(desc[i],13,0xFFA5ADC4,false)); gap(c,8); c.addView(text(m.hint,11,0xFFA5ADC4,false)); gap(c,15);
            // The button says "Pobierz model" when the file is missing; a tap on it opens the
            // download confirmation. A tap on a downloaded model's button, active or not, selects
            // it.
            LinearLayout row=row(); TextView use=Ui.button(this,active?"✓  Wybrany":downloaded?"Użyj tego modelu":"Pobierz model",!active,v->{s.dialog.dismiss(); if(downloaded) app.select(m); else confirmDownload(m);}); row.addView(use,new LinearLayout.LayoutParams(0,-2,1));
            // Deletion runs on the worker after unloading the engine and clearing loadedPath. The
            // stored model and name are removed only if the file was deleted and it was the active
            // one, and app.finish reports either outcome.
            if(downloaded){ View trash=iconButton("trash","Usuń plik "+m.name,v->new AlertDialog.Builder(this).setTitle("Usunąć model?").setMessage("Rozmowy pozostaną zapisane. Aby ponownie użyć tego modelu, trzeba będzie go pobrać.").setNegativeButton("Zostaw",null).setPositiveButton("Usuń",(d,x)->{s.dialog.dismiss(); app.start("Usuwanie modelu…"); app.worker.execute(()->{Engine.unload(); app.loadedPath=""; boolean ok=app.modelFile(m).delete(); if(ok && app.prefs.getString("model","").equals(app.modelFile(m).getAbsolutePath())) app.prefs.edit().remove("model").remove("modelName").apply(); app.finish(ok?"Model usunięty":"Nie udało się usunąć modelu",null);});}).show()); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(dp(48),dp(48)); tp.leftMargin=dp(9); row.addView(trash,tp); } c.addView(row); s.box.addView(c); gap(s.box,12);}
        TextView note=text("Pobieraj przez Wi-Fi i pozostaw aplikację otwartą. Wymagania pamięci są orientacyjne.",11,0xFFA5ADC4,false); note.setPadding(dp(2),dp(2),dp(2),dp(4)); s.box.addView(note); s.show();}
    /**
     * The download starts only from the positive button; "Później" just closes the dialog.
     */
    void confirmDownload(ModelCatalog m){new AlertDialog.Builder(this).setTitle("Pobrać "+m.name+"?").setMessage(m.hint+"\n\nPobranie zużyje transfer danych. Po pobraniu sprawdzimy poprawność pliku.").setNegativeButton("Później",null).setPositiveButton("Pobierz",(d,w)->app.download(m)).show();}
    /**
     * Picking a chat makes it current and drops any attachment. After a deletion the sheet is
     * closed and rebuilt, so the list and its counts are fresh.
     */
    void history(){Sheet s=new Sheet("Twoje rozmowy","Zapisane prywatnie, na tym telefonie."); gap(s.box,14); for(LocalApp.Chat c:app.chats){boolean current=c==app.current; LinearLayout line=row(); View chat=action(current?"check":"chat",c.title,c.messages.size()+" wiadomości"+(current?" · bieżąca rozmowa":""),current?0xFF8BE0C4:0xFFC4B5FD,()->{app.current=c; app.attachment=""; s.dialog.dismiss(); update();}); line.addView(chat,new LinearLayout.LayoutParams(0,-2,1)); View trash=iconButton("trash","Usuń rozmowę: "+c.title,v->{if(ready()) confirmDeleteChat(c,()->{s.dialog.dismiss(); history();});}); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(dp(46),dp(46)); tp.leftMargin=dp(8); line.addView(trash,tp); s.box.addView(line); gap(s.box,9);}s.show();}
    /**
     * Controls are prefilled from prefs, but nothing is written until "Zapisz ustawienia"; closing
     * the sheet discards edits. Memory notes are the exception.
     */
    void settings(){Sheet s=new Sheet("AI po Twojemu","Dopasuj odpowiedzi do swojego stylu."); section(s.box,"TWOJE INSTRUKCJE"); EditText persona=new EditText(this); persona.setText(app.prefs.getString("persona","")); persona.setHint("Np. odpowiadaj krótko i podawaj przykłady…"); persona.setTextColor(0xFFF3F2FC); persona.setHintTextColor(0xFFA5ADC4); persona.setTextSize(15); persona.setMinLines(3); persona.setMaxLines(5); persona.setGravity(Gravity.TOP); persona.setPadding(dp(15),dp(13),dp(15),dp(13)); Ui.surface(persona,0xFF202536,18,0xFF30364B,false); s.box.addView(persona);
        // A stored length of 384 maps to choice 0, 1536 to 2, and any other value to 1; saving
        // writes back 384, 768 or 1536.
        section(s.box,"DŁUGOŚĆ ODPOWIEDZI"); int old=app.prefs.getInt("length",768); int[] length={old==384?0:old==1536?2:1}; choices(s.box,new String[]{"Krótka","Standard","Długa"},length);
        // Below 0.5 maps to "Precyzyjny", above 0.8 to "Kreatywny", otherwise "Naturalny"; saving
        // writes 0.35, 0.7 or 0.95, so 0.95 comes back as choice 2.
        section(s.box,"STYL ROZMOWY"); float temp=app.prefs.getFloat("temperature",.7f); int[] style={temp<.5?0:temp>.8?2:1}; choices(s.box,new String[]{"Precyzyjny","Naturalny","Kreatywny"},style);
        section(s.box,"DOSTĘP DO INTERNETU"); LinearLayout webBox=column(); webBox.setPadding(dp(15),dp(13),dp(15),dp(13)); Ui.surface(webBox,0xFF202536,18,0xFF30364B,false); LinearLayout webRow=row(); webRow.addView(text("Przeszukuj internet",15,0xFFF3F2FC,true),new LinearLayout.LayoutParams(0,-2,1)); Switch web=new Switch(this); web.setChecked(app.prefs.getBoolean("webSearch",false)); web.setContentDescription("Przeszukuj internet"); web.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{0xFF8BE0C4,0xFFA5ADC4})); web.setTrackTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked},new int[]{}},new int[]{0xFF3B6F65,0xFF30364B})); webRow.addView(web); webBox.addView(webRow); TextView webCopy=text("Po włączeniu bieżące pytanie trafia do Brave Search (awaryjnie do Wikipedii). Historia rozmów i załączniki nie są wysyłane. Model nadal działa na telefonie.",12,0xFFA5ADC4,false); webCopy.setPadding(0,dp(8),0,0); webBox.addView(webCopy); s.box.addView(webBox);
        section(s.box,"PAMIĘĆ DŁUGOTRWAŁA"); LinearLayout memoryBox=column(); memoryBox.setPadding(dp(15),dp(13),dp(15),dp(13)); Ui.surface(memoryBox,0xFF202536,18,0xFF30364B,false); LinearLayout memoryRow=row(); memoryRow.addView(text("Korzystaj z pamięci",15,0xFFF3F2FC,true),new LinearLayout.LayoutParams(0,-2,1)); Switch memory=new Switch(this); memory.setChecked(app.prefs.getBoolean("longTermMemory",false)); memory.setContentDescription("Pamięć długotrwała"); memoryRow.addView(memory); memoryBox.addView(memoryRow); TextView memoryHint=text("Zapisane fakty przetrwają zamknięcie aplikacji i usuwanie czatów. Dodaj je poniżej albo napisz: „Zapamiętaj, że…”. Wyłączenie opcji zachowuje zapiski, ale model z nich nie korzysta.",12,0xFFA5ADC4,false); memoryHint.setPadding(0,dp(8),0,0); memoryBox.addView(memoryHint); s.box.addView(memoryBox);
        // Notes are added at once, apart from the Save button. A false result from add is reported
        // as a duplicate, and a thrown message is shown as the field's error.
        section(s.box,"ZAPISANE INFORMACJE"); EditText newMemory=new EditText(this); newMemory.setSingleLine(false); newMemory.setMaxLines(3); newMemory.setTextSize(14); newMemory.setTextColor(0xFFF3F2FC); newMemory.setHintTextColor(0xFFA5ADC4); newMemory.setHint("Np. wolę krótkie odpowiedzi po polsku"); newMemory.setPadding(dp(14),dp(11),dp(14),dp(11)); Ui.surface(newMemory,0xFF202536,15,0xFF30364B,false); s.box.addView(newMemory); LinearLayout memoryList=column(); TextView addMemory=Ui.button(this,"Dodaj do pamięci",false,v->{if(app.memory==null){toast("Pamięć jest niedostępna."); return;} try{ if(app.memory.add(newMemory.getText().toString())){newMemory.setText(""); showMemoryNotes(memoryList);} else toast("Ta informacja jest już zapisana."); }catch(Exception e){newMemory.setError(e.getMessage());}}); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,-2);mp.topMargin=dp(8); s.box.addView(addMemory,mp); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(9); s.box.addView(memoryList,lp); showMemoryNotes(memoryList);
        section(s.box,"INNE ROZMOWY"); LinearLayout chatsBox=column(); chatsBox.setPadding(dp(15),dp(13),dp(15),dp(13)); Ui.surface(chatsBox,0xFF202536,18,0xFF30364B,false); LinearLayout chatsRow=row(); chatsRow.addView(text("Zezwól na wgląd do innych czatów",15,0xFFF3F2FC,true),new LinearLayout.LayoutParams(0,-2,1)); Switch crossChat=new Switch(this); crossChat.setChecked(app.prefs.getBoolean("otherChatsAccess",false)); crossChat.setContentDescription("Wgląd do innych czatów"); chatsRow.addView(crossChat); chatsBox.addView(chatsRow); TextView chatsHint=text("Model może użyć pasujących fragmentów pozostałych rozmów jako kontekstu. Wszystko zostaje na telefonie. Ta zgoda działa niezależnie od pamięci długotrwałej.",12,0xFFA5ADC4,false); chatsHint.setPadding(0,dp(8),0,0); chatsBox.addView(chatsHint); s.box.addView(chatsBox);
        // A persona over 1500 characters blocks the whole save. All values go in one editor, then
        // app.changed() is called so observers refresh.
        gap(s.box,22); s.box.addView(Ui.button(this,"Zapisz ustawienia",true,v->{String p=persona.getText().toString(); if(p.length()>1500){persona.setError("Maksymalnie 1500 znaków"); return;} app.prefs.edit().putString("persona",p).putInt("length",new int[]{384,768,1536}[length[0]]).putFloat("temperature",new float[]{.35f,.7f,.95f}[style[0]]).putBoolean("webSearch",web.isChecked()).putBoolean("longTermMemory",memory.isChecked()).putBoolean("otherChatsAccess",crossChat.isChecked()).apply(); app.status="Ustawienia zapisane"; s.dialog.dismiss(); app.changed(); toast("Ustawienia zapisane.");})); s.show();}
    /**
     * Rebuilds the list from a snapshot each time, showing a single line when memory is
     * unavailable or empty.
     */
    void showMemoryNotes(LinearLayout box){ box.removeAllViews(); if(app.memory==null){ box.addView(text("Pamięć jest niedostępna.",12,0xFFA5ADC4,false)); return; } List<String> notes=app.memory.snapshot(); if(notes.isEmpty()){box.addView(text("Pamięć jest pusta.",12,0xFFA5ADC4,false)); return;}
        // Each removal is confirmed and applied at once, then the list is redrawn; an IOException
        // is toasted.
        for(String note:notes){LinearLayout row=row(); row.setPadding(dp(10),dp(6),dp(6),dp(6)); Ui.surface(row,0xFF202536,15,0xFF30364B,false); row.addView(text(note,13,0xFFF3F2FC,false),new LinearLayout.LayoutParams(0,-2,1)); View trash=iconButton("trash","Usuń z pamięci: "+note,v->new AlertDialog.Builder(this).setTitle("Usunąć z pamięci?").setMessage(note).setNegativeButton("Zostaw",null).setPositiveButton("Usuń",(d,x)->{try{app.memory.remove(note); showMemoryNotes(box);}catch(IOException e){toast(e.getMessage());}}).show()); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(dp(46),dp(46)); tp.leftMargin=dp(8); row.addView(trash,tp); box.addView(row); gap(box,6);} }
    /**
     * selected is a one-element array so the click handlers, the paint routine and the settings
     * save all share the same index. paint repaints every button, so exactly the chosen one looks
     * selected.
     */
    void choices(LinearLayout parent,String[] labels,int[] selected){LinearLayout row=row(); List<TextView> buttons=new ArrayList<>(); Runnable paint=()->{for(int j=0;j<buttons.size();j++){boolean on=j==selected[0]; TextView b=buttons.get(j); b.setSelected(on); b.setTextColor(on?0xFFC4B5FD:0xFFA5ADC4); Ui.surface(b,on?0xFF342D4C:0xFF202536,14,on?0xFF756198:0xFF30364B,true);}};for(int i=0;i<labels.length;i++){int index=i; TextView b=text(labels[i],12,0xFFF3F2FC,true); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(48)); b.setFocusable(true); b.setOnClickListener(v->{selected[0]=index; paint.run();}); buttons.add(b); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); if(i>0)p.leftMargin=dp(6); row.addView(b,p);}parent.addView(row); paint.run();}
    /**
     * Request code 1 reads the picked text document back in onActivityResult.
     */
    void attach(){ if(!ready()) return; Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("text/*"); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent,1);}
    void deleteChat(){confirmDeleteChat(app.current,null);}
    /**
     * If the chat is already gone from the list, nothing happens. If the current chat was deleted,
     * the first remaining chat becomes current, and a new empty chat is added first when none
     * remain, so there is always a current chat.
     */
    void confirmDeleteChat(LocalApp.Chat c,Runnable after){new AlertDialog.Builder(this).setTitle("Usunąć rozmowę?").setMessage("„"+c.title+"” zostanie trwale usunięta. Tej operacji nie można cofnąć.").setNegativeButton("Zostaw",null).setPositiveButton("Usuń",(d,w)->{ if(!app.chats.remove(c)) return; if(c==app.current){ if(app.chats.isEmpty()) app.chats.add(new LocalApp.Chat()); app.current=app.chats.get(0); app.attachment=""; } app.save(); update(); if(after!=null) after.run(); }).show();}
    void about(){Sheet s=new Sheet("Prywatnie. Lokalnie.","BrireTro 1.17 · model działa na telefonie"); gap(s.box,18); TextView text=text("Bez konta, reklam i abonamentu. Rozmowy i ustawienia pozostają w prywatnych danych aplikacji. Domyślnie internet służy tylko do pobierania modeli. Po włączeniu wyszukiwania bieżące pytanie trafia do Brave Search lub Wikipedii, a znalezione fragmenty są przekazywane lokalnemu modelowi. Historia i załączniki nie są wysyłane.\n\nSilnik: llama.cpp (MIT). Modele: Qwen3 i Qwen2.5-Coder (Apache 2.0), pobierane z Hugging Face.\n\nAI może się mylić, a wyniki wyszukiwania mogą być niepełne lub nieaktualne. Kontekst wynosi 4096 tokenów; przy długich rozmowach najstarsze wypowiedzi są pomijane. Odinstalowanie aplikacji usuwa jej dane.",15,0xFFA5ADC4,false); text.setLineSpacing(dp(4),1f); s.box.addView(text); gap(s.box,15); s.show();}
    /**
     * Request code 2 writes the transcript to the created document in onActivityResult.
     */
    void export(){Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType("text/plain"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE,"BrireTro-rozmowa.txt"); startActivityForResult(intent,2);}
    void exportAndroidProject(){
        // Searches backwards for the latest assistant message; with none, an empty answer is
        // passed on.
        String answer=""; for(int i=app.current.messages.size()-1;i>=0;i--) if("assistant".equals(app.current.messages.get(i).role)){ answer=app.current.messages.get(i).text; break; }
        // The files are prepared before any folder is picked, so a rejected answer shows the
        // exporter's message without opening the picker.
        try{ pendingProjectFiles=ProjectExporter.files(answer,app.current.id); }
        catch(IllegalArgumentException e){ new AlertDialog.Builder(this).setTitle("Projekt wymaga poprawy").setMessage(e.getMessage()+"\n\nPoproś model Programista o pełną klasę MainActivity w jednym bloku Java, bez manifestu i plików XML.").setPositiveButton("OK",null).show(); return; }
        // Request code 3 writes pendingProjectFiles into the chosen tree; read and write grants
        // are requested for it.
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(intent,3);
    }
    void showBuildInstructions(String projectName){
        new AlertDialog.Builder(this).setTitle("Projekt zapisany na telefonie").setMessage("W Code on the Go otwórz folder „"+projectName+"” w wybranej przed chwilą lokalizacji. Przy pierwszym uruchomieniu zainstaluj narzędzia, zbuduj projekt, a potem wybierz instalację APK. Jeśli kompilator zgłosi błąd kodu modelu, trzeba go poprawić w edytorze.").setNegativeButton("Zamknij",null).setPositiveButton("Otwórz Code on the Go",(d,w)->{
            // Launches the builder app when its package has a launch intent; otherwise its public
            // web page is opened.
            Intent launch=getPackageManager().getLaunchIntentForPackage("com.itsaky.androidide");
            if(launch!=null) startActivity(launch); else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://appdevforall.org/code-on-the-go/")));
        }).show();
    }
    // Request codes: 1 = attach text, 2 = export chat, 3 = export Android project folder.
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data); if(result!=RESULT_OK||data==null||data.getData()==null)return; if(request==1){app.start("Odczytywanie tekstu…"); Uri uri=data.getData(); app.worker.execute(()->{try(InputStream in=getContentResolver().openInputStream(uri);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[4096];int n;while((n=in.read(buffer))!=-1){if(out.size()+n>24_000)throw new IOException("Wybierz krótszy tekst (maks. 24 KB).");out.write(buffer,0,n);}String attached=new String(out.toByteArray(),StandardCharsets.UTF_8);if(attached.length()>7000)throw new IOException("Tekst może mieć do 7000 znaków. Wybierz krótszy fragment.");app.ui.post(()->app.attachment=attached);app.finish("Tekst dołączony do następnego pytania",null);}catch(Exception e){app.finish("Nie udało się dołączyć tekstu",e);}});} if(request==2){StringBuilder text=new StringBuilder("BrireTro — "+app.current.title+"\n\n"); for(LocalApp.Msg m:app.current.messages) text.append(m.role.equals("user")?"TY":"LOKAL AI").append("\n").append(m.text).append("\n\n"); try(OutputStream out=getContentResolver().openOutputStream(data.getData())){out.write(text.toString().getBytes(StandardCharsets.UTF_8)); toast("Rozmowa zapisana.");}catch(Exception e){toast("Nie udało się zapisać pliku.");}} if(request==3){try{if(pendingProjectFiles==null)throw new IOException("Ponów eksport projektu."); String folder="BrireTro-App-"+app.current.id.substring(0,8); ProjectExporter.write(getContentResolver(),getAssets(),data.getData(),folder,pendingProjectFiles); pendingProjectFiles=null; showBuildInstructions(folder);}catch(Exception e){new AlertDialog.Builder(this).setTitle("Nie udało się wyeksportować projektu").setMessage(e.getMessage()).setPositiveButton("OK",null).show();}}}
    /**
     * A dialog styled as a bottom sheet; callers add their content to box, which sits inside a
     * scrolling container under the title row.
     */
    class Sheet{final Dialog dialog=new Dialog(MainActivity.this); final LinearLayout box=column();
        /**
         * A transparent window background lets the rounded panel show. Bottom gravity, 0.65
         * dimming and resize-on-keyboard keep text fields in settings reachable.
         */
        Sheet(String title,String desc){LinearLayout panel=column(); panel.setPadding(dp(22),dp(10),dp(22),dp(22)); Ui.surface(panel,0xFF191D2B,28,0xFF30364B,false); View grip=new View(MainActivity.this); Ui.surface(grip,0xFF51576B,3,0,false); LinearLayout.LayoutParams g=new LinearLayout.LayoutParams(dp(36),dp(4)); g.gravity=Gravity.CENTER; g.bottomMargin=dp(19); panel.addView(grip,g); LinearLayout h=row(); h.addView(text(title,25,0xFFF3F2FC,true),new LinearLayout.LayoutParams(0,-2,1)); h.addView(iconButton("close", "Zamknij panel",v->dialog.dismiss())); panel.addView(h); if(!desc.isEmpty()){TextView body=text(desc,13,0xFFA5ADC4,false); body.setPadding(0,dp(5),0,dp(6)); body.setLineSpacing(dp(2),1f); panel.addView(body);} Ui.SheetScroll sheetScroll=new Ui.SheetScroll(MainActivity.this); sheetScroll.addView(box); panel.addView(sheetScroll,new LinearLayout.LayoutParams(-1,-2)); dialog.setContentView(panel); Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.65f); window.setGravity(Gravity.BOTTOM); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); window.setNavigationBarColor(0xFF191D2B);}}
        /**
         * The width is set after show(), since the window's layout is applied only once it is
         * displayed; the sheet then spans the screen.
         */
        void show(){dialog.show(); Window w=dialog.getWindow(); if(w!=null)w.setLayout(-1,ViewGroup.LayoutParams.WRAP_CONTENT);}
    }
}
