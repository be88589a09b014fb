/*
 * Runs a native conversation inbox and chat screen for one project inside a single root column.
 * The column is rebuilt as either a list (inbox filters, search, 200-row paging) or a chat
 * (history, composer, claim bar), depending on whether `selected` is empty. NativeApi responses
 * update the shared JSON state (rows, messages, current, transfers) before views refresh. Every
 * request captures `generation` and, for list and detail, a request counter, so late replies from
 * an earlier project, conversation or a disposed screen are dropped. Drafts, send-attempt ids and
 * tag edits live in SharedPreferences, and a six-second ticker polls while the screen is shown.
 */
package com.pelsalio.support;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable fields are read and written by view listeners, handler posts and NativeApi callbacks
 * with no locking, so every state change here assumes one UI thread.
 */
public final class NativeConversations {
    /**
     * detailChanged reports the chat opening (true) or closing (false). expired is raised on any
     * 401. webFlow receives a relative "/agent?..." path for media, attachments and image quick
     * replies.
     */
    public interface Host { void detailChanged(boolean open); void expired(); void webFlow(String relative); }
    /**
     * activity supplies preferences, system services and every new view. api, ui and host are
     * injected once and used for all requests, widgets and outward events.
     */
    private final Activity activity; private final NativeApi api; private final NativeUi ui; private final Host host;
    /**
     * One preferences file holds drafts for every project; draftKey prefixes entries so different
     * origins, actors and conversations never share a key. The handler runs the ticker and the
     * search debounce, and close() clears everything posted to it.
     */
    private final SharedPreferences drafts; private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one sheet is tracked at a time, because sheet() dismisses the previous one before
     * showing a new one.
     */
    private final LinearLayout root; private final LinearLayout actionBar; private Dialog activeDialog;
    /**
     * soundCursors keeps, per "actor:site", the highest sound cursor seen so far; lastSound limits
     * beeps to one per 1200 ms.
     */
    private ToneGenerator tone; private final Map<String,Long> soundCursors=new LinkedHashMap<>(); private long lastSound=0;
    /**
     * In-memory tag edits keyed by draftKey(id,"tags"). persistTagDrafts copies them to
     * preferences so an unsaved edit survives a project switch or close.
     */
    private final Map<String,JSONObject>tagDrafts=new LinkedHashMap<>();
    /**
     * An empty `selected` means list mode. inbox starts at "waiting". readSent holds the last
     * message id a read receipt was posted for, which stops repeat posts.
     */
    private String site="",siteName="",actor="",selected="",inbox="waiting",query="",readSent="";
    /**
     * current is the open conversation (the list row until detail arrives), ai its AI state,
     * counts the per-inbox totals. messages stays sorted by "created" through merge().
     */
    private JSONObject current=new JSONObject(),ai=new JSONObject(),counts=new JSONObject(); private JSONArray rows=new JSONArray(),messages=new JSONArray(),agents=new JSONArray(),transfers=new JSONArray();
    /**
     * busy allows one mutation or transfer action at a time. detailLoading blocks overlapping
     * non-older detail loads. updatingInput silences the composer watcher while code clears the
     * text.
     */
    private boolean shown=true,disposed=false,busy=false,loading=false,searching=false,hasMore=false,hasOlder=false,olderBusy=false,canManageStatus=false,canManageAll=false,canDispatch=false,updatingInput=false,detailLoading=false;
    /**
     * generation is bumped on project change and close. listRequest and detailRequest let only the
     * newest list or detail response apply. offset moves in steps of 200. listPosition/listTop
     * hold the list scroll for restoring after a rebuild.
     */
    private int generation=0,listRequest=0,detailRequest=0,offset=0,listPosition=0,listTop=0; private LinearLayout filters,claimArea,statusArea,mediaPanel; private ListView list; private TextView listTransferNotice;
    /**
     * Views of the mode not on screen are nulled by buildList/buildChat, so methods test them for
     * null before touching them.
     */
    private ListView history; private TextView errorText,listEmpty,chatName,chatStatus,typingText,dialogError; private EditText composer; private ImageButton attachmentButton,sendButton;private Button claimButton;
    /**
     * dialogControlStates remembers each control's enabled state before a busy period so it can be
     * restored exactly. operationError pins a mutation error against read errors until
     * clearError(). readErrorSource names the read ("list", "detail:id", "read:id") that owns the
     * shown message.
     */
    private final Map<View, Boolean> dialogControlStates = new IdentityHashMap<>(); private boolean operationError=false; private String readErrorSource="";private RowsAdapter rowAdapter; private MessageAdapter messageAdapter;
    /**
     * editedAt is the time of the last non-blank composer edit, or 0; activity() reports typing
     * when it is under 4000 ms old. lastActivity limits typing-driven activity posts to one per
     * second.
     */
    private long editedAt=0,lastActivity=0;
    /**
     * Runs 250 ms after the last search keystroke; skipped once a chat is open, because the list
     * is not on screen.
     */
    private final Runnable searchRunnable=()->{ if(disposed||!selected.isEmpty())return; loadList(); };
    /**
     * Reposts itself every 6000 ms only while shown and not disposed; hiding or closing breaks the
     * chain, and schedule() starts it again.
     */
    private final Runnable ticker=new Runnable(){public void run(){ if(disposed||!shown)return; refresh(); handler.postDelayed(this,6000);} };

    /**
     * The search toggle is ignored while a chat is open; turning search off clears the query and
     * paging. The first buildList shows an empty list, and nothing loads until project() supplies
     * a site.
     */
    public NativeConversations(Activity activity,NativeApi api,NativeUi ui,Host host){this.activity=activity;this.api=api;this.ui=ui;this.host=host;drafts=activity.getSharedPreferences("native-conversation-drafts",Activity.MODE_PRIVATE);root=ui.column();root.setBackgroundColor(ui.background);actionBar=ui.row();actionBar.addView(ui.iconButton("users","客服列表与转接",this::showTeam));actionBar.addView(ui.iconButton("search","搜索会话",()->{if(!selected.isEmpty())return;searching=!searching;if(!searching){query="";offset=0;hideKeyboard();}buildList();loadList();}));buildList();}
    /**
     * Both views are created once in the constructor and returned unchanged for the object's
     * lifetime.
     */
    public View view(){return root;}public View actions(){return actionBar;}

    /**
     * Drafts and tag edits are saved first, while selected and actor still name the old
     * conversation. Then all three counters are bumped so in-flight replies from the old project
     * are ignored. A null site or name becomes "", which makes refresh and loadList no-ops.
     */
    public void project(String nextSite,String nextName){if(disposed)return;saveComposer();persistTagDrafts();dismissSheet(false);generation++;listRequest++;detailRequest++;site=nextSite==null?"":nextSite;siteName=nextName==null?"":nextName;busy=false;detailLoading=false;olderBusy=false;selected="";current=new JSONObject();rows=new JSONArray();messages=new JSONArray();transfers=new JSONArray();offset=0;query="";searching=false;listPosition=0;listTop=0;host.detailChanged(false);buildList();refresh();schedule();}
    /**
     * Hiding stops the ticker, saves drafts and zeroes editedAt so a later activity post does not
     * report stale typing. Showing refreshes at once and restarts polling.
     */
    public void visible(boolean visible){shown=visible;handler.removeCallbacks(ticker); if(visible&&!disposed){refresh();schedule();}else{saveComposer();persistTagDrafts();editedAt=0;}}
    /**
     * schedule removes any pending ticker first, so repeated calls never stack timers. handleBack
     * consumes Back in priority order (dialog, media panel, chat, search) and returns false only
     * when nothing was closed.
     */
    private void schedule(){handler.removeCallbacks(ticker);if(shown&&!disposed)handler.postDelayed(ticker,6000);}    public boolean handleBack(){if(activeDialog!=null&&activeDialog.isShowing()){activeDialog.dismiss();return true;}if(mediaPanel!=null&&mediaPanel.getVisibility()==View.VISIBLE){mediaPanel.setVisibility(View.GONE);return true;}if(!selected.isEmpty()){backToList();return true;}if(searching){searching=false;query="";offset=0;buildList();loadList();return true;}return false;}
    /**
     * The list always reloads; detail and the presence post run only with a chat open. Transfers
     * load with a null completion, so their non-401 failures stay silent.
     */
    public void refresh(){if(disposed||site.isEmpty()||!shown)return;loadList();if(!selected.isEmpty()){loadDetail(false);activity();}loadTransfers(null);}

    /**
     * Drafts are written before disposed is set. The generation bump and
     * removeCallbacksAndMessages(null) stop every pending callback and post, and the tone
     * generator is released. A second call returns at once.
     */
    public void close(){if(disposed)return;saveComposer();persistTagDrafts();disposed=true;generation++;handler.removeCallbacksAndMessages(null);dismissSheet(false);if(tone!=null){tone.release();tone=null;}}
    /**
     * Bumping detailRequest drops any detail response still in flight. The rebuilt list restores
     * the scroll saved by rememberList when the chat was opened.
     */
    private void backToList(){saveComposer();dismissSheet(false);clearError();selected="";current=new JSONObject();messages=new JSONArray();detailRequest++;editedAt=0;hideKeyboard();host.detailChanged(false);buildList();loadList();}
    /**
     * The old composer text is saved under the previous id before `selected` changes. The tapped
     * row serves as `current` until detail returns. readSent is cleared so the new conversation
     * can post its own read receipt.
     */
    private void select(JSONObject row){if(disposed||row==null)return;rememberList();saveComposer();clearError();hideKeyboard();selected=row.optString("id");current=row;messages=new JSONArray();ai=new JSONObject();hasOlder=false;readSent="";detailRequest++;host.detailChanged(true);buildChat();loadDetail(false);activity();}
    /**
     * Stores the first visible index and its child's pixel top; for example, index 12 with top -30
     * is restored by setSelectionFromTop(12,-30) in buildList.
     */
    private void rememberList(){if(list!=null){listPosition=list.getFirstVisiblePosition();View first=list.getChildAt(0);listTop=first==null?0:first.getTop();}}
    /**
     * Success runs only while the generation is unchanged. A 401 becomes expired(); any other
     * failure is an operation error. Unlike loadList/loadDetail, no per-request counter or open
     * conversation is checked.
     */
    private interface RunnableJSON{void run(JSONObject value);}    private NativeApi.Callback callback(int operation,RunnableJSON success){return new NativeApi.Callback(){public void done(JSONObject result){if(!disposed&&operation==generation)success.run(result);}public void failed(int status,String message){if(disposed||operation!=generation)return;if(status==401)host.expired();else showError(message);}};}
    /**
     * With a sheet open the message also appears inside it. showError marks an operation error,
     * which read errors can neither replace nor clear. A read error is cleared only by a later
     * success of the same source: a "list" error survives a detail success but not a list success.
     * clearError resets everything.
     */
    private void displayError(String message){if(disposed)return;if(activeDialog!=null&&activeDialog.isShowing()&&dialogError!=null){dialogError.setText(message);dialogError.setVisibility(View.VISIBLE);}if(errorText!=null){errorText.setText(message==null?"操作未完成，请重试。":message);errorText.setVisibility(View.VISIBLE);}else ui.toast(message);}    private void showError(String message){operationError=true;readErrorSource="";displayError(message);}private void showReadError(String source,String message){if(operationError)return;readErrorSource=source;displayError(message);}private void clearReadError(String source){if(operationError||!source.equals(readErrorSource))return;readErrorSource="";if(errorText!=null)errorText.setVisibility(View.GONE);}    private void clearError(){operationError=false;readErrorSource="";if(errorText!=null)errorText.setVisibility(View.GONE);if(dialogError!=null)dialogError.setVisibility(View.GONE);}
    /**
     * Takes alternating key/value pairs; a trailing unpaired value is ignored and a rejected put
     * is dropped, e.g. json("id","7","action") gives {"id":"7"}.
     */
    private static JSONObject json(Object... values){JSONObject result=new JSONObject();for(int index=0;index+1<values.length;index+=2){try{result.put(String.valueOf(values[index]),values[index+1]);}catch(Exception ignored){}}return result;}
    /**
     * Form-encodes query values (spaces become '+'); null encodes as empty.
     */
    private static String enc(String value){try{return URLEncoder.encode(value==null?"":value,"UTF-8");}catch(Exception error){return"";}}
    /**
     * Never returns null, so callers can chain field/optInt calls on the result.
     */
    private static JSONObject itemAt(JSONArray values,int index){JSONObject result=values.optJSONObject(index);return result==null?new JSONObject():result;}
    /**
     * Missing keys and a null source both give "", so comparisons never throw.
     */
    private static String field(JSONObject source,String key){return source==null?"":source.optString(key,"");}
    /**
     * True for boolean true or any value optInt reads as nonzero, such as 1 or "2"; false for a
     * null source.
     */
    private static boolean flag(JSONObject source,String key){return source!=null&&(source.optBoolean(key,false)||source.optInt(key,0)!=0);}

    /**
     * Keys have the form "origin:actor:id:kind", so drafts are separated per server, agent and
     * conversation.
     */
    private String draftKey(String id,String kind){return api.origin()+":"+actor+":"+id+":"+kind;}
    /**
     * Until the first list response sets actor, reads return "" and writes are skipped, which
     * keeps drafts from landing under an actor-less key.
     */
    private String draft(String id,String kind){return actor.isEmpty()?"":drafts.getString(draftKey(id,kind),"");}    private void saveDraft(String id,String kind,String value){if(actor.isEmpty()||id.isEmpty())return;drafts.edit().putString(draftKey(id,kind),value).apply();}
    /**
     * Writes every in-memory tag state under "tag-edit:" plus its key; an entry is removed only
     * after a successful tag save.
     */
    private void persistTagDrafts(){SharedPreferences.Editor editor=drafts.edit();for(Map.Entry<String,JSONObject>entry:tagDrafts.entrySet())editor.putString("tag-edit:"+entry.getKey(),entry.getValue().toString());editor.apply();}
    /**
     * Saves only in chat mode with a composer present, under the open conversation's "reply" kind.
     */
    private void saveComposer(){if(composer!=null&&!selected.isEmpty())saveDraft(selected,"reply",composer.getText().toString());}
    /**
     * Gives a send its client id. The last attempted body and id are stored under
     * "<key>:attempt:body" and ":id". Retrying identical text reuses the id; different text gets a
     * fresh UUID. Example: "hi" fails, retry "hi" sends the same id; editing to "hi!" sends a new
     * one.
     */
    private String clientId(String id,String kind,String value){String base=draftKey(id,kind+":attempt");String draft=drafts.getString(base+":body","");String key=drafts.getString(base+":id","");if(value.equals(draft)&&!key.isEmpty())return key;key=UUID.randomUUID().toString();drafts.edit().putString(base+":body",value).putString(base+":id",key).apply();return key;}
    /**
     * The draft is cleared only if it still equals the sent text, so anything typed during the
     * request is kept. The attempt record is always removed.
     */
    private void confirmedDraft(String id,String kind,String value){if(draft(id,kind).equals(value))saveDraft(id,kind,"");drafts.edit().remove(draftKey(id,kind+":attempt")+":body").remove(draftKey(id,kind+":attempt")+":id").apply();}

    /**
     * Raises the stored cursor to the maximum seen. The first cursor for an actor/site pair only
     * sets a baseline without sound. A beep needs a strictly larger cursor, a shown screen, 1200
     * ms since the last beep and the "sound" preference (default true). Example: known 10, cursor
     * 12 beeps; 12 again stays silent. Tone failures are swallowed.
     */
    private void observeSound(long cursor){String key=actor+":"+site;Long known=soundCursors.get(key);soundCursors.put(key,Math.max(known==null?0:known,cursor));if(known==null||cursor<=known||!shown||disposed||System.currentTimeMillis()-lastSound<1200||!activity.getSharedPreferences("moyu-native-preferences",Activity.MODE_PRIVATE).getBoolean("sound",true))return;try{if(tone==null)tone=new ToneGenerator(AudioManager.STREAM_NOTIFICATION,45);tone.startTone(ToneGenerator.TONE_PROP_BEEP,160);lastSound=System.currentTimeMillis();}catch(RuntimeException ignored){}}

    /**
     * A response applies only if generation, request number and site all still match. Each success
     * refreshes actor, counts, agents, rows and permission flags. A "team" inbox without
     * canManageStatus falls back to "waiting" and reloads, and the early return skips applying
     * rows. In chat mode the rows are stored but only chat controls update. A 403 in list mode
     * empties the rows.
     */
    private void loadList(){if(site.isEmpty()||disposed)return;int operation=generation,request=++listRequest;String projectAtRequest=site;loading=true;String path="/api/conversations?status=all&channel=webchat&scope=project&site="+enc(site)+"&inbox="+enc(inbox)+"&q="+enc(query)+"&offset="+offset;api.get(path,new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation||request!=listRequest||!projectAtRequest.equals(site))return;loading=false;clearReadError("list");actor=field(result,"currentAgent");observeSound(result.optLong("soundCursor"));counts=result.optJSONObject("inboxCounts");if(counts==null)counts=new JSONObject();agents=result.optJSONArray("agents");if(agents==null)agents=new JSONArray();rows=result.optJSONArray("conversations");if(rows==null)rows=new JSONArray();canManageStatus=flag(result,"canManageStatus");canManageAll=flag(result,"canManageAll");hasMore=flag(result,"hasMore");if(inbox.equals("team")&&!canManageStatus){inbox="waiting";offset=0;buildList();loadList();return;}if(selected.isEmpty()){updateFilters();if(rowAdapter!=null)rowAdapter.notifyDataSetChanged();updateListEmpty();}else{updateChatControls();}}public void failed(int status,String message){if(disposed||operation!=generation||request!=listRequest)return;loading=false;if(status==401)host.expired();else{if(status==403&&selected.isEmpty()){rows=new JSONArray();if(rowAdapter!=null)rowAdapter.notifyDataSetChanged();}showReadError("list",message);updateListEmpty();}}});}

    /**
     * An older load asks for messages before the first loaded id. Results are merged, and hasOlder
     * is updated only by older or initial loads. For older loads the visible message is kept in
     * place: position 1 with 20 added and the header still present gives 1+20+1-1=21 at the same
     * top offset. A plain load scrolls to the end only if the view was at the bottom when
     * requested. A 403 or 404 closes the chat.
     */
    private void loadDetail(boolean older){if(selected.isEmpty()||disposed||(!older&&detailLoading))return;String opened=selected;int operation=generation,request=++detailRequest;boolean atBottom=atBottom();boolean hadOlder=hasOlder;if(!older)detailLoading=true;else olderBusy=true;String base="/api/conversations?id="+enc(opened);String path=base+(older&&messages.length()>0?"&before="+enc(field(itemAt(messages,0),"id")):"");api.get(path,new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation||request!=detailRequest||!opened.equals(selected))return;detailLoading=false;olderBusy=false;clearReadError("detail:"+opened);JSONObject conversation=result.optJSONObject("conversation");if(conversation!=null)current=conversation;JSONObject aiState=result.optJSONObject("ai");if(aiState!=null)ai=aiState;JSONArray added=result.optJSONArray("messages");if(added==null)added=new JSONArray();if(older||messages.length()==0)hasOlder=flag(result,"hasMore");int position=history==null?0:history.getFirstVisiblePosition();View first=history==null?null:history.getChildAt(0);int top=first==null?0:first.getTop();int before=messages.length();messages=merge(older?added:messages,older?messages:added);int delta=messages.length()-before;if(messageAdapter!=null)messageAdapter.notifyDataSetChanged();if(history!=null){if(older)history.setSelectionFromTop(position+Math.max(0,delta)+(hasOlder?1:0)-(hadOlder?1:0),top);else if(atBottom)history.post(()->{if(history!=null)history.setSelection(messageAdapter.getCount()-1);maybeRead();});}updateChatControls();}public void failed(int status,String message){if(disposed||operation!=generation||!opened.equals(selected))return;detailLoading=false;olderBusy=false;if(status==401)host.expired();else if(status==403||status==404){backToList();ui.toast(message);}else showReadError("detail:"+opened,message);}});}
    /**
     * Deduplicates by id, with the second array's copy replacing the first, then stably sorts by
     * "created". Example: [a(1),b(2)] and [b'(2),c(3)] give [a,b',c]. Messages lacking an id all
     * collapse into one entry under "".
     */
    private static JSONArray merge(JSONArray first,JSONArray second){LinkedHashMap<String,JSONObject>all=new LinkedHashMap<>();for(JSONArray set:new JSONArray[]{first,second})for(int index=0;index<set.length();index++){JSONObject item=itemAt(set,index);all.put(field(item,"id"),item);}ArrayList<JSONObject>sorted=new ArrayList<>(all.values());sorted.sort((left,right)->Long.compare(left.optLong("created"),right.optLong("created")));return new JSONArray(sorted);}
    /**
     * Treated as true when history is absent or empty; otherwise the last adapter item (the
     * older-messages header counts) must be visible.
     */
    private boolean atBottom(){if(history==null||messageAdapter==null||messageAdapter.getCount()==0)return true;return history.getLastVisiblePosition()>=messageAdapter.getCount()-1;}
    /**
     * Posts a read receipt only when this agent is the assignee, unread is nonzero, the view is at
     * the bottom and the last message id differs from readSent. readSent is set before the request
     * and reset on failure so the next scroll retries. Success copies the server's unread count.
     */
    private void maybeRead(){if(disposed||!shown||selected.isEmpty()||!atBottom()||!field(current,"assignee").equals(actor)||current.optInt("unread")==0||messages.length()==0)return;String last=field(itemAt(messages,messages.length()-1),"id");if(last.equals(readSent))return;readSent=last;String id=selected;int operation=generation;api.post("/api/conversations",json("id",id,"action","read","lastMessageId",last),new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation||!id.equals(selected))return;clearReadError("read:"+id);try{current.put("unread",result.optInt("unread"));}catch(Exception ignored){}}public void failed(int status,String message){if(disposed||operation!=generation||!id.equals(selected))return;readSent="";if(status==401)host.expired();else showReadError("read:"+id,"已读状态未同步："+message);}});}
    /**
     * Reports typing when the last composer edit is under 4000 ms old, then shows online/offline
     * and typing text from the response; a closed conversation shows its ended text instead.
     */
    private void activity(){if(selected.isEmpty()||disposed||!shown)return;String id=selected;int operation=generation;lastActivity=System.currentTimeMillis();api.post("/api/chat-activity",json("id",id,"typing",System.currentTimeMillis()-editedAt<4000),new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation||!id.equals(selected))return;if(chatStatus!=null)chatStatus.setText(field(current,"status").equals("closed")?"会话已结束":flag(result,"online")?"访客在线":"访客离线");if(typingText!=null){typingText.setText(flag(result,"typing")?"访客正在输入…":"");typingText.setVisibility(flag(result,"typing")?View.VISIBLE:View.GONE);}}public void failed(int status,String message){if(operation!=generation||!id.equals(selected))return;if(status==401)host.expired();else if(chatStatus!=null)chatStatus.setText("状态同步中");}});}

    /**
     * Non-negative sizes are converted from dp; MATCH_PARENT and WRAP_CONTENT are negative and
     * pass through, so (MATCH_PARENT,56) is full width by 56 dp.
     */
    private TextView label(String value,float size,boolean strong){return ui.text(value,size,strong);}    private LinearLayout.LayoutParams layoutParams(int width,int height){int pixelWidth=width>=0?ui.dp(width):width;int pixelHeight=height>=0?ui.dp(height):height;return new LinearLayout.LayoutParams(pixelWidth,pixelHeight);}private void pad(View view,int left,int top,int right,int bottom){view.setPadding(ui.dp(left),ui.dp(top),ui.dp(right),ui.dp(bottom));}
    /**
     * Each layout build creates a fresh error line, hidden until an error arrives.
     */
    private void addError(){errorText=label("",14,false);errorText.setTextColor(ui.danger);pad(errorText,16,8,16,8);errorText.setVisibility(View.GONE);root.addView(errorText,layoutParams(MATCH_PARENT,WRAP_CONTENT));}

    /**
     * Nulling the chat views makes chat-only updates no-ops in list mode. Every search keystroke
     * resets paging and restarts the 250 ms debounce. The keyboard request is posted so it runs
     * after the field is attached.
     */
    private void buildList(){clearError();composer=null;history=null;messageAdapter=null;statusArea=null;root.removeAllViews();root.setBackgroundColor(ui.surface);if(searching){LinearLayout searchBar=ui.row();searchBar.setGravity(Gravity.CENTER_VERTICAL);pad(searchBar,12,0,4,0);EditText search=input("搜索客户或消息",query,false,0);searchBar.addView(search,new LinearLayout.LayoutParams(0,ui.dp(48),1));searchBar.addView(ui.textButton("取消",()->{searching=false;query="";offset=0;hideKeyboard();buildList();loadList();}));search.addTextChangedListener(watcher(value->{query=value;offset=0;handler.removeCallbacks(searchRunnable);handler.postDelayed(searchRunnable,250);}));root.addView(searchBar,layoutParams(MATCH_PARENT,56));search.requestFocus();search.post(()->((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT));}
        // A "team" inbox gets an extra bar whose button returns to "waiting"; the four filter
        // segments do not include it.
        filters=ui.row();root.addView(filters,layoutParams(MATCH_PARENT,48));updateFilters();if(inbox.equals("team")){LinearLayout bar=ui.row();bar.setGravity(Gravity.CENTER_VERTICAL);pad(bar,16,0,8,0);bar.addView(label("项目全部会话",14,true),new LinearLayout.LayoutParams(0,ui.dp(48),1));bar.addView(ui.textButton("返回待接待",()->changeInbox("waiting")));root.addView(bar);}
        // The transfer notice opens the team sheet. "Previous page" steps offset back by 200
        // (never below 0), clears rows and sets loading so the empty view reads as loading while
        // the page arrives.
        addError();listTransferNotice=label("",13,true);listTransferNotice.setTextColor(ui.primary);pad(listTransferNotice,16,8,16,8);listTransferNotice.setMinHeight(ui.dp(48));listTransferNotice.setOnClickListener(view->showTeam());listTransferNotice.setVisibility(View.GONE);root.addView(listTransferNotice);updateTransferNotice();if(offset>0)root.addView(ui.textButton("上一页",()->{offset=Math.max(0,offset-200);rows=new JSONArray();hasMore=false;loading=true;listPosition=0;listTop=0;buildList();loadList();}));
        // Taps on real rows open that conversation; a tap on the footer past the rows advances
        // offset by 200 and reloads. The empty view replaces the list whenever the adapter count
        // is 0.
        list=new ListView(activity);list.setDivider(null);list.setBackgroundColor(ui.surface);list.setClipToPadding(false);rowAdapter=new RowsAdapter();list.setAdapter(rowAdapter);list.setOnItemClickListener((parent,child,position,id)->{if(position<rows.length())select(itemAt(rows,position));else if(hasMore){offset+=200;rows=new JSONArray();hasMore=false;loading=true;listPosition=0;listTop=0;buildList();loadList();}});root.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));listEmpty=label(loading?"正在加载会话…":"",15,false);listEmpty.setGravity(Gravity.CENTER);pad(listEmpty,32,24,32,24);root.addView(listEmpty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));list.setEmptyView(listEmpty);updateListEmpty();list.setSelectionFromTop(listPosition,listTop);}
    /**
     * Chooses in order: loading, an active search, then the inbox; "waiting" and any other inbox
     * such as "team" share the last message.
     */
    private void updateListEmpty(){if(listEmpty==null||!selected.isEmpty())return;String message=loading?"正在加载会话…":!query.trim().isEmpty()?"没有找到相关会话\n试试客户姓名或其他关键词":inbox.equals("closed")?"暂无已结束会话\n结束后的会话会保留在这里":inbox.equals("mine")?"你还没有接待中的会话\n接待会话后，会显示在这里":inbox.equals("automatic")?"暂无自动接待会话":"暂无待接待会话\n需要人工接待的新会话会显示在这里";listEmpty.setText(message);}
    /**
     * Rebuilds four fixed segments. Counts over 99 show "99+". The spoken description carries the
     * count and selection, and the inner label row is hidden from accessibility so each segment is
     * read once. No segment appears selected in the "team" inbox.
     */
    private void updateFilters(){if(filters==null||!selected.isEmpty())return;filters.removeAllViews();String[]values={"waiting","automatic","mine","closed"};String[]names={"待接待","自动","我的","已结束"};for(int index=0;index<4;index++){String value=values[index];boolean active=inbox.equals(value);int total=counts.optInt(value);LinearLayout segment=ui.column();segment.setGravity(Gravity.CENTER);segment.setMinimumHeight(ui.dp(48));segment.setSelected(active);segment.setContentDescription(names[index]+(total>0?"，"+total+"个会话":"")+(active?"，已选择":""));ui.interactive(segment);segment.setOnClickListener(view->changeInbox(value));LinearLayout labelRow=ui.row();labelRow.setGravity(Gravity.CENTER);labelRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);TextView label=label(names[index],14,active);label.setTextColor(active?ui.primary:ui.secondary);label.setSingleLine(true);labelRow.addView(label);if(total>0){TextView count=label(total>99?"99+":String.valueOf(total),11,active);count.setTextColor(active?ui.primary:ui.secondary);pad(count,4,0,0,0);labelRow.addView(count);}segment.addView(labelRow,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));View indicator=new View(activity);indicator.setBackground(active?ui.shape(ui.primary,2):null);LinearLayout.LayoutParams indicatorParams=layoutParams(24,3);indicatorParams.gravity=Gravity.CENTER_HORIZONTAL;segment.addView(indicator,indicatorParams);filters.addView(segment,new LinearLayout.LayoutParams(0,ui.dp(48),1));}}
    /**
     * rememberList runs, but the saved scroll is then reset, so a new inbox always opens at the
     * top with no query.
     */
    private void changeInbox(String value){rememberList();inbox=value;offset=0;query="";rows=new JSONArray();listPosition=0;listTop=0;buildList();loadList();}

    /**
     * Clearing detailLoading keeps the loadDetail call from select() from being blocked by a flag
     * left by the previous chat, whose response detailRequest already discards. Tapping the title
     * opens the customer sheet. Read receipts are attempted when scrolling stops or the last item
     * comes into view.
     */
    private void buildChat(){root.removeAllViews();root.setBackgroundColor(ui.background);list=null;filters=null;listEmpty=null;listTransferNotice=null;detailLoading=false;LinearLayout head=ui.row();head.setGravity(Gravity.CENTER_VERTICAL);head.setBackgroundColor(ui.surface);head.addView(ui.iconButton("back","返回会话列表",this::backToList));LinearLayout title=ui.column();title.setGravity(Gravity.CENTER_VERTICAL);chatName=label(field(current,"customer_name"),16,true);chatName.setSingleLine(true);chatName.setEllipsize(TextUtils.TruncateAt.END);chatStatus=label("状态同步中",12,false);chatStatus.setTextColor(ui.secondary);title.addView(chatName);title.addView(chatStatus);ui.interactive(title);title.setOnClickListener(view->showCustomer());title.setContentDescription("查看客户资料");head.addView(title,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));head.addView(ui.iconButton("more","更多会话操作",this::showMore));root.addView(head,layoutParams(MATCH_PARENT,56));TextView status=label(siteName+"   在线客服",12,false);status.setTextColor(ui.secondary);status.setGravity(Gravity.CENTER_VERTICAL);status.setBackgroundColor(ui.surface);pad(status,16,0,16,0);root.addView(status,layoutParams(MATCH_PARENT,24));addError();statusArea=ui.column();root.addView(statusArea,layoutParams(MATCH_PARENT,WRAP_CONTENT));history=new ChatHistory();history.setDivider(null);history.setBackgroundColor(ui.background);history.setStackFromBottom(false);pad(history,12,8,12,8);history.setClipToPadding(false);messageAdapter=new MessageAdapter();history.setAdapter(messageAdapter);history.setOnScrollListener(new AbsListView.OnScrollListener(){public void onScrollStateChanged(AbsListView view,int state){if(state==SCROLL_STATE_IDLE)maybeRead();}public void onScroll(AbsListView view,int first,int visible,int total){if(first+visible>=total)maybeRead();}});root.addView(history,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));typingText=label("",12,false);pad(typingText,16,2,16,2);typingText.setTextColor(ui.secondary);typingText.setVisibility(View.GONE);root.addView(typingText);
        // The composer is restored from the reply draft of the open conversation and capped at
        // 2000 characters.
        LinearLayout action=ui.column();action.setBackgroundColor(ui.surface);claimArea=ui.row();claimArea.setGravity(Gravity.CENTER_VERTICAL);pad(claimArea,16,8,8,8);action.addView(claimArea);LinearLayout composeRow=ui.row();composeRow.setGravity(Gravity.BOTTOM);pad(composeRow,4,8,4,8);attachmentButton=ui.iconButton("plus","更多聊天功能",this::showAttachments);composeRow.addView(attachmentButton);composer=input("输入消息",draft(selected,"reply"),true,2000);composer.setMaxLines(4);composer.setMinHeight(ui.dp(48));pad(composer,12,12,12,12);composer.setBackground(ui.shape(ui.input,12));composeRow.addView(composer,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));sendButton=ui.iconButton("send","发送消息",this::sendReply);composeRow.addView(sendButton);action.addView(composeRow,layoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Programmatic clears are ignored through updatingInput. Otherwise each change saves the
        // draft, records typing time and sends a presence post at most once a second. Losing focus
        // ends the typing state.
        composer.addTextChangedListener(watcher(value->{if(updatingInput)return;saveDraft(selected,"reply",value);editedAt=value.trim().isEmpty()?0:System.currentTimeMillis();updateSendButton();if(System.currentTimeMillis()-lastActivity>1000)activity();}));composer.setOnFocusChangeListener((view,focused)->{if(!focused)editedAt=0;});mediaPanel=null;root.addView(action,layoutParams(MATCH_PARENT,WRAP_CONTENT));updateChatControls();}
    /**
     * A limit of 0 or less adds no length filter; multi-line fields also capitalise sentences.
     */
    private EditText input(String hint,String value,boolean multiline,int limit){EditText edit=new EditText(activity);edit.setTextColor(ui.ink);edit.setHintTextColor(ui.secondary);edit.setTextSize(16);edit.setHint(hint);edit.setText(value);edit.setSingleLine(!multiline);edit.setInputType((multiline?(InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES):0)|InputType.TYPE_CLASS_TEXT);if(limit>0)edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});return edit;}
    /**
     * Only onTextChanged is forwarded, with the whole current text.
     */
    private interface TextChanged{void run(String value);}private TextWatcher watcher(TextChanged action){return new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}public void onTextChanged(CharSequence value,int start,int before,int count){action.run(value.toString());}public void afterTextChanged(Editable value){}};}
    /**
     * mine() stays false until actor is known, even when the assignee field is empty.
     */
    private boolean mine(){return !actor.isEmpty()&&field(current,"assignee").equals(actor);}private boolean closed(){return field(current,"status").equals("closed");}
    /**
     * Sending needs no running operation, ownership, an open conversation and non-blank text;
     * otherwise the button is disabled and dimmed to 45%.
     */
    private void updateSendButton(){if(sendButton==null||composer==null)return;boolean enabled=!busy&&mine()&&!closed()&&!composer.getText().toString().trim().isEmpty();sendButton.setImageDrawable(ui.icon("send",enabled?ui.primary:ui.secondary));sendButton.setContentDescription(busy?"正在发送消息":"发送消息");sendButton.setEnabled(enabled);sendButton.setAlpha(enabled?1f:.45f);}

    /**
     * Quick replies stay native. The four media entries close this sheet and hand the work to the
     * web flow through media().
     */
    private void showAttachments(){if(busy)return;if(!mine()||closed()){ui.toast("接待后可使用聊天功能");return;}LinearLayout content=ui.column();content.addView(attachmentRow("quick","快捷回复","选择话术，填入输入框",this::showQuick));content.addView(attachmentRow("image","图片 / 照片","在原会话界面选择或拍摄",()->{dismissSheet(false);media("image");}));content.addView(attachmentRow("mic","语音消息","在原会话界面录制并发送",()->{dismissSheet(false);media("voice");}));content.addView(attachmentRow("file","文件附件","在原会话界面查看与下载",()->{dismissSheet(false);media("file");}));content.addView(attachmentRow("headset","语音通话","在原会话界面发起通话",()->{dismissSheet(false);media("call");}));sheet("聊天功能",content,null,null);}
    /**
     * attachmentRow merges title and subtitle into one spoken description and hides its icon from
     * accessibility. updateChatControls shows one claim-bar state: closed gives a reopen action
     * (owner or canManageStatus); unassigned gives a claim that posts assignee=actor with
     * expectedAssignee ""; another agent's conversation shows who has it. The bar hides when
     * empty, which is the owner's open conversation.
     */
    private View attachmentRow(String icon,String title,String subtitle,Runnable action){LinearLayout row=ui.row();row.setGravity(Gravity.CENTER_VERTICAL);pad(row,12,10,12,10);row.setMinimumHeight(ui.dp(64));ImageView image=new ImageView(activity);image.setImageDrawable(ui.icon(icon,ui.primary));image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams iconParams=layoutParams(24,24);iconParams.rightMargin=ui.dp(16);row.addView(image,iconParams);LinearLayout text=ui.column();text.addView(label(title,16,true));TextView detail=label(subtitle,12,false);detail.setTextColor(ui.secondary);text.addView(detail);row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));row.setContentDescription(title+"，"+subtitle);ui.interactive(row);row.setOnClickListener(view->action.run());return row;}    private void updateChatControls(){if(selected.isEmpty()||composer==null)return;chatName.setText(field(current,"customer_name"));composer.setEnabled(mine()&&!closed());if(attachmentButton!=null){attachmentButton.setEnabled(!busy&&mine()&&!closed());attachmentButton.setAlpha(!busy&&mine()&&!closed()?1f:.45f);}composer.setHint(closed()?"会话已结束":mine()?"输入消息":"接待后可回复");updateSendButton();claimArea.removeAllViews();if(closed()){claimArea.addView(label("会话已结束",14,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Button reopen=ui.textButton("重新打开",()->mutate("status",json("status","open"),null));reopen.setEnabled(!busy&&(mine()||canManageStatus));claimArea.addView(reopen);}else if(field(current,"assignee").isEmpty()){claimArea.addView(label(flag(ai,"active")?"AI 接待中，认领后可回复":"等待接待",14,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));claimButton=ui.primaryButton("接待该会话",()->mutate("assign",json("assignee",actor,"expectedAssignee",""),null));claimButton.setEnabled(!busy);claimArea.addView(claimButton);}else if(!mine()){claimArea.addView(label("由 "+agentName(field(current,"assignee"))+" 接待",14,false));}claimArea.setVisibility(claimArea.getChildCount()>0?View.VISIBLE:View.GONE);updateTransferNotice();}
    /**
     * In list mode, counts transfers aimed at this agent. In chat mode, lists the open
     * conversation's transfers: incoming ones link to the team sheet, outgoing ones can be
     * cancelled.
     */
    private void updateTransferNotice(){if(selected.isEmpty()){if(listTransferNotice!=null){int pending=0;for(int index=0;index<transfers.length();index++)if(field(itemAt(transfers,index),"target").equals(actor))pending++;listTransferNotice.setText("有 "+pending+" 个转接等待接收");listTransferNotice.setVisibility(pending>0?View.VISIBLE:View.GONE);}return;}if(statusArea==null)return;statusArea.removeAllViews();for(int index=0;index<transfers.length();index++){JSONObject transfer=itemAt(transfers,index);if(!field(transfer,"conversation_id").equals(selected))continue;LinearLayout row=ui.row();row.setGravity(Gravity.CENTER_VERTICAL);pad(row,12,4,4,4);if(field(transfer,"target").equals(actor))row.addView(label(agentName(field(transfer,"source"))+" 请求转接给你",13,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));else row.addView(label("等待 "+agentName(field(transfer,"target"))+" 接收",13,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));row.addView(field(transfer,"target").equals(actor)?ui.textButton("查看",this::showTeam):ui.textButton("取消转接",()->transferAct("cancel",transfer,null)));statusArea.addView(row);}}
    /**
     * Saves the draft first because the web flow takes over the screen. Reception must be online
     * or paused (assignment=false accepts paused).
     */
    private void media(String kind){if(!mine()||closed()){ui.toast("请先接待并打开会话");return;}saveComposer();ensureReception(false,()->host.webFlow("/agent?site="+enc(site)+"&chatSite="+enc(site)+"&nativeConversation="+enc(selected)+"&nativeMedia="+enc(kind)));}
    /**
     * Does nothing when no view holds focus.
     */
    private void hideKeyboard(){View focused=activity.getCurrentFocus();if(focused!=null)((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(),0);}

    /**
     * The trimmed text is sent but the untrimmed original is kept as the draft. The composer is
     * cleared only if the same conversation is open and the text is unchanged, so "hi " sent as
     * "hi" clears only while "hi " is still there. updatingInput keeps the clear from rewriting
     * the draft or posting presence.
     */
    private void sendReply(){if(busy||!mine()||closed()||composer==null)return;String opened=selected;String original=composer.getText().toString();String text=original.trim();if(text.isEmpty())return;saveDraft(opened,"reply",original);mutate("reply",json("body",text,"clientId",clientId(opened,"reply",text)),()->{confirmedDraft(opened,"reply",original);if(selected.equals(opened)&&composer!=null&&composer.getText().toString().equals(original)){updatingInput=true;composer.setText("");updatingInput=false;updateSendButton();}});}

    /**
     * Looks up this project's reception state; if several entries match, the last wins, and none
     * is an error. "online" proceeds, and "paused" proceeds only when not assigning: a paused
     * reply runs while a paused claim prompts. Confirming sets online with the known revision,
     * then continues only if the project has not changed.
     */
    private void ensureReception(boolean assignment,Runnable ready){int operation=generation;String target=site;api.get("/api/chat-reception",callback(operation,result->{JSONArray sites=result.optJSONArray("sites");JSONObject state=null;if(sites!=null)for(int index=0;index<sites.length();index++){JSONObject value=itemAt(sites,index);if(field(value,"id").equals(target))state=value;}if(state==null){showError("没有该项目的接待权限");return;}JSONObject reception=state;String mode=field(reception,"mode");if(mode.equals("online")||(!assignment&&mode.equals("paused"))){ready.run();return;}ui.confirm("开启接待？","当前项目"+(mode.equals("paused")?"暂停接新客":"已离线")+"。开启接待后继续此操作。","开启并继续",false,()->api.post("/api/chat-reception",json("action","state","site",target,"mode","online","revision",reception.optInt("revision")),callback(operation,ignored->{if(target.equals(site))ready.run();})));}));}
    /**
     * perform re-checks generation, conversation and busy because ensureReception may run it
     * later, asynchronously. Extra values are copied into the body. On success, done runs first;
     * then assign switches the inbox to "mine"; while the same conversation is open, assign sets
     * the assignee locally and status copies the new status; list and detail reload. Replies get
     * no toast. Only assign and reply check reception.
     */
    private void mutate(String action,JSONObject values,Runnable done){if(busy||selected.isEmpty())return;String opened=selected;int operation=generation;Runnable perform=()->{if(disposed||operation!=generation||!opened.equals(selected)||busy)return;busy=true;setDialogBusy(true);clearError();updateChatControls();JSONObject body=json("id",opened,"action",action);JSONArray keys=values.names();if(keys!=null)for(int index=0;index<keys.length();index++){String key=keys.optString(index);try{body.put(key,values.opt(key));}catch(Exception ignored){}}api.post("/api/conversations",body,new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation)return;busy=false;setDialogBusy(false);if(done!=null)done.run();if(action.equals("assign")){if(opened.equals(selected))try{current.put("assignee",actor);}catch(Exception ignored){}inbox="mine";}if(action.equals("status")&&opened.equals(selected)){try{current.put("status",field(values,"status"));}catch(Exception ignored){}}updateChatControls();loadList();if(opened.equals(selected))loadDetail(false);if(!action.equals("reply"))ui.toast(action.equals("note")?"备注已保存":action.equals("assign")?"已接待该会话":"会话已更新");}public void failed(int status,String message){if(disposed||operation!=generation)return;busy=false;setDialogBusy(false);updateChatControls();if(status==401)host.expired();else showError(message);}});};if(action.equals("assign")||action.equals("reply"))ensureReception(action.equals("assign"),perform);else perform.run();}

    /**
     * setDialogBusy records each input's prior enabled state and disables it, then restores
     * exactly those states, so controls that were already off stay off; the sheet cannot be
     * cancelled while busy. sheet() puts an error line above the content. The dismiss listener
     * clears activeDialog only for its own dialog and runs cancel unless the dismissal was a
     * replacement or the screen was disposed.
     */
    private void setDialogBusy(boolean active){if(!active){for(Map.Entry<View,Boolean>state:dialogControlStates.entrySet())state.getKey().setEnabled(state.getValue());dialogControlStates.clear();}if(activeDialog!=null){activeDialog.setCancelable(!active);activeDialog.setCanceledOnTouchOutside(!active);if(active&&activeDialog.getWindow()!=null){dialogControlStates.clear();enableControls(activeDialog.getWindow().getDecorView(),false);}}}private void enableControls(View view,boolean enabled){if(view instanceof EditText||view instanceof Button||view instanceof ImageButton||view instanceof CheckBox){dialogControlStates.put(view,view.isEnabled());view.setEnabled(enabled);}if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int index=0;index<group.getChildCount();index++)enableControls(group.getChildAt(index),enabled);}}    private void sheet(String title,View content,View footer,Runnable cancel){dismissSheet(false);LinearLayout layout=ui.column();dialogError=label("",14,false);dialogError.setTextColor(ui.danger);pad(dialogError,16,8,16,8);dialogError.setVisibility(View.GONE);layout.addView(dialogError);layout.addView(content);Dialog dialog=ui.sheet(title,layout,footer);activeDialog=dialog;dialog.setOnDismissListener(instance->{if(activeDialog==dialog)activeDialog=null;if(!disposed&&cancel!=null)cancel.run();});dialog.show();}
    /**
     * Dialog runs its dismiss listener later through its own handler, so a replacement drops the
     * listener before dismissing; passing true keeps it and runs the cancel action, used to return
     * to a parent sheet after a save.
     */
    private void dismissSheet(boolean allowCancel){if(activeDialog==null)return;Dialog dialog=activeDialog;activeDialog=null;if(!allowCancel)dialog.setOnDismissListener(null);dialog.dismiss();}
    /**
     * Shows the detail on a second line when present; text is left-aligned and not upper-cased.
     */
    private Button sheetRow(String title,String detail,Runnable action){Button button=ui.textButton(detail==null||detail.isEmpty()?title:(title+"\n"+detail),action);button.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);button.setAllCaps(false);button.setSingleLine(false);button.setTextColor(ui.ink);pad(button,12,12,12,12);return button;}
    /**
     * agentName returns "我" for self, the agent's display name or else the raw username.
     * stateLabel checks closed, pending, assigned and AI in that order. time formats epoch
     * milliseconds as HH:mm in a fixed named zone, regardless of the device zone.
     */
    private String agentName(String username){if(username.equals(actor))return"我";for(int index=0;index<agents.length();index++){JSONObject agent=itemAt(agents,index);if(field(agent,"username").equals(username))return field(agent,"name");}return username;}private String stateLabel(JSONObject row){if(field(row,"status").equals("closed"))return"已结束";if(field(row,"status").equals("pending"))return"处理中";if(!field(row,"assignee").isEmpty())return"接待中";if(flag(row,"ai_active"))return"AI 接待";return"待接待";}    private String time(long value){SimpleDateFormat format=new SimpleDateFormat("HH:mm",Locale.CHINA);format.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));return format.format(new Date(value));}

    /**
     * Transfer needs an open, assigned conversation. The AI toggle needs ai.enabled plus
     * ownership, no assignee or canManageAll. "Pending" is offered only for open conversations.
     * Ending asks for confirmation; reopening posts directly.
     */
    private void showMore(){if(selected.isEmpty())return;LinearLayout content=ui.column();content.addView(sheetRow("客户资料与标签","",this::showCustomer));content.addView(sheetRow("内部备注","仅团队可见",()->showNote(this::showMore)));Button transfer=sheetRow("转接客服","",this::showTeam);transfer.setEnabled(!closed()&&!field(current,"assignee").isEmpty());content.addView(transfer);Button aiAction=sheetRow(flag(ai,"active")?"暂停自动接待":"交回 AI 接待",field(ai,"reason"),()->{dismissSheet(false);mutate("ai",json("enabled",!flag(ai,"active")),null);});aiAction.setEnabled(!busy&&!closed()&&flag(ai,"enabled")&&(mine()||field(current,"assignee").isEmpty()||canManageAll));content.addView(aiAction);if(field(current,"status").equals("open")){Button pending=sheetRow("标记处理中","",()->{dismissSheet(false);mutate("status",json("status","pending"),null);});pending.setEnabled(!busy&&(mine()||canManageStatus));content.addView(pending);}Button status=sheetRow(closed()?"重新打开会话":"结束会话","",()->{dismissSheet(false);if(closed())mutate("status",json("status","open"),null);else ui.confirm("结束这段会话？","聊天记录和内部备注会保留。需要继续处理时，可重新打开。","结束会话",false,()->mutate("status",json("status","closed"),null));});status.setEnabled(!busy&&(mine()||canManageStatus));content.addView(status);sheet("会话操作",content,null,null);}
    /**
     * internal_tags is a JSON array stored as a string; unparseable text shows as no tags.
     */
    private void showCustomer(){if(selected.isEmpty())return;LinearLayout content=ui.column();TextView title=label(field(current,"customer_name"),20,true);pad(title,16,12,16,12);content.addView(title);TextView details=label(siteName+"\n会话状态  "+stateLabel(current)+"\n接待人  "+(field(current,"assignee").isEmpty()?"未分配":agentName(field(current,"assignee"))),14,false);pad(details,16,8,16,16);details.setLineSpacing(ui.dp(8),1);content.addView(details);JSONArray tags=parseArray(field(current,"internal_tags"));content.addView(sheetRow("客户标签",tags.length()==0?"尚未添加":join(tags,"、"),this::showTags));content.addView(sheetRow("内部备注","仅团队可见",()->showNote(this::showCustomer)));sheet("客户资料",content,null,null);}
    /**
     * The note draft is saved per conversation on every keystroke. Saving sends trimmed text with
     * a client id; on success the draft is confirmed and dismissSheet(true) runs the cancel
     * action, returning to the sheet that opened the note. parseArray returns an empty array for
     * bad input, and join concatenates string values.
     */
    private void showNote(Runnable cancel){if(selected.isEmpty())return;String opened=selected;LinearLayout content=ui.column();EditText note=input("记录客户需求与已处理事项，仅内部可见…",draft(opened,"note"),true,2000);note.setMinLines(4);pad(note,16,12,16,12);content.addView(note,layoutParams(MATCH_PARENT,WRAP_CONTENT));note.addTextChangedListener(watcher(value->saveDraft(opened,"note",value)));sheet("内部备注",content,ui.primaryButton("保存备注",()->{String full=note.getText().toString();String clean=full.trim();if(clean.isEmpty())return;saveDraft(opened,"note",full);mutate("note",json("body",clean,"clientId",clientId(opened,"note",clean)),()->{confirmedDraft(opened,"note",full);dismissSheet(true);});}),cancel);}private static JSONArray parseArray(String value){try{return new JSONArray(value);}catch(Exception error){return new JSONArray();}}private static String join(JSONArray values,String separator){StringBuilder result=new StringBuilder();for(int index=0;index<values.length();index++){if(index>0)result.append(separator);result.append(values.optString(index));}return result.toString();}
    /**
     * Edit state comes from memory, then from preferences, then from current with its
     * tags_revision. Every add or remove edits the shared state and calls showTags() again, which
     * replaces the sheet. Limits: 8 tags, 20 characters each, no duplicates. Saving is refused
     * while text sits unadded in the input. Success drops the draft and, while the same
     * conversation is open, raises the local revision by one, for example 3 sent becomes 4.
     */
    private void showTags(){if(selected.isEmpty())return;String opened=selected,key=draftKey(opened,"tags");JSONObject draftState=tagDrafts.get(key);if(draftState==null)try{String persisted=drafts.getString("tag-edit:"+key,"");if(!persisted.isEmpty())draftState=new JSONObject(persisted);}catch(Exception ignored){}if(draftState==null){draftState=json("tags",parseArray(field(current,"internal_tags")),"revision",current.optInt("tags_revision"),"input","");tagDrafts.put(key,draftState);}final JSONObject tagState=draftState;tagDrafts.put(key,tagState);JSONArray stagedArray=tagState.optJSONArray("tags");final JSONArray tags=stagedArray==null?new JSONArray():stagedArray;LinearLayout content=ui.column();LinearLayout existing=ui.column();content.addView(existing);for(int index=0;index<tags.length();index++){String tag=tags.optString(index);existing.addView(sheetRow(tag,"点击移除",()->{JSONArray next=new JSONArray();for(int scan=0;scan<tags.length();scan++)if(!tags.optString(scan).equals(tag))next.put(tags.optString(scan));try{tagState.put("tags",next);}catch(Exception ignored){}showTags();}));}EditText tagInput=input("输入自定义标签（最多20字）",field(tagState,"input"),false,20);pad(tagInput,16,8,16,8);content.addView(tagInput);tagInput.addTextChangedListener(watcher(value->{try{tagState.put("input",value);}catch(Exception ignored){}}));content.addView(ui.textButton("添加标签",()->{String tag=tagInput.getText().toString().trim();if(tag.isEmpty())return;if(tags.length()>=8){ui.toast("最多8个标签");return;}for(int index=0;index<tags.length();index++)if(tags.optString(index).equals(tag)){ui.toast("已添加该标签");return;}tags.put(tag);try{tagState.put("input","");}catch(Exception ignored){}showTags();}));String[]defaults={"已加 WhatsApp","已加微信","已加 Telegram","已电话联系","联系不上","新咨询","待回访","已报价","等待资料","待确认","有意向","已成交","暂无意向","售后跟进","问题已解决"};TextView defaultTitle=label("常用标签",13,true);pad(defaultTitle,16,16,16,8);content.addView(defaultTitle);for(String defaultTag:defaults){boolean used=false;for(int index=0;index<tags.length();index++)if(tags.optString(index).equals(defaultTag))used=true;Button row=sheetRow((used?"✓ ":"＋ ")+defaultTag,"",()->{if(tags.length()>=8)return;tags.put(defaultTag);showTags();});row.setEnabled(!used&&tags.length()<8);content.addView(row);}sheet("客户标签",content,ui.primaryButton("保存标签（"+tags.length()+"/8）",()->{if(!field(tagState,"input").trim().isEmpty()){ui.toast("请先添加输入的标签");return;}mutate("tags",json("tags",tags,"revision",tagState.optInt("revision")),()->{tagDrafts.remove(key);drafts.edit().remove("tag-edit:"+key).apply();if(opened.equals(selected))try{current.put("internal_tags",tags.toString());current.put("tags_revision",tagState.optInt("revision")+1);}catch(Exception ignored){}dismissSheet(true);});}),this::showCustomer);}
    /**
     * Shows a loading sheet, then fills it only if the same conversation and sheet are still
     * current. Personal replies come before project ones. Replies with an image go through
     * confirmation to the web flow; text is appended to the composer on a new line with the cursor
     * at the end.
     */
    private void showQuick(){if(!mine()||closed()){ui.toast("接待后可使用快捷回复");return;}String opened=selected;int operation=generation;LinearLayout loading=ui.column();TextView status=label("正在加载快捷回复…",14,false);pad(status,16,16,16,16);loading.addView(status);sheet("快捷回复",loading,null,null);Dialog loadingSheet=activeDialog;api.get("/api/chat-settings?site="+enc(site),callback(operation,settings->{if(!opened.equals(selected)||activeDialog!=loadingSheet)return;loading.removeAllViews();int count=0;for(String scope:new String[]{"personal","project"}){JSONObject config=settings.optJSONObject(scope)==null?null:settings.optJSONObject(scope).optJSONObject("config");JSONArray replies=config==null?null:config.optJSONArray("replies");if(replies==null)continue;TextView heading=label(scope.equals("personal")?"我的话术":"项目话术",13,true);pad(heading,16,16,16,8);loading.addView(heading);for(int index=0;index<replies.length();index++){JSONObject item=itemAt(replies,index);String body=field(item,"body");loading.addView(sheetRow(field(item,"title"),body,()->{if(!field(item,"image").isEmpty()){ui.confirm("图文快捷回复","这条话术含图片，将打开现有图文确认发送界面。","打开预览",false,()->{dismissSheet(false);media("quick");});return;}if(composer!=null){String existing=composer.getText().toString();composer.setText(existing+(existing.isEmpty()?"":"\n")+body);composer.setSelection(composer.length());}dismissSheet(false);}));count++;}}if(count==0){TextView empty=label("暂无快捷回复，请在客服设置中添加。",14,false);pad(empty,16,16,16,16);loading.addView(empty);}}));}
    /**
     * Replaces transfers and canDispatch and refreshes the notices. Non-401 failures are shown
     * only when a completion was passed, as from showTeam.
     */
    private void loadTransfers(RunnableJSON completion){if(site.isEmpty())return;int operation=generation;String target=site;api.get("/api/chat-transfers?site="+enc(site),new NativeApi.Callback(){public void done(JSONObject result){if(disposed||operation!=generation||!target.equals(site))return;JSONArray value=result.optJSONArray("transfers");transfers=value==null?new JSONArray():value;canDispatch=flag(result,"canDispatch");updateTransferNotice();if(completion!=null)completion.run(result);}public void failed(int status,String message){if(operation!=generation||disposed)return;if(status==401)host.expired();else if(completion!=null)showError(message);}});}
    /**
     * Builds a loading sheet, then replaces it with the full list if it is still the active sheet.
     * The "team" inbox entry appears only for canManageStatus in list mode. Each agent row is
     * enabled only when transferReason gives no reason. canManageAll adds the delegation settings.
     */
    private void showTeam(){LinearLayout content=ui.column();TextView loading=label("正在加载客服列表…",14,false);pad(loading,16,16,16,16);content.addView(loading);sheet("客服列表",content,null,null);Dialog loadingSheet=activeDialog;loadTransfers(result->{if(activeDialog!=loadingSheet)return;LinearLayout list=ui.column();if(canManageStatus&&selected.isEmpty()){list.addView(sheetRow("项目全部会话","主管可见",()->{dismissSheet(false);changeInbox("team");}));}for(int index=0;index<transfers.length();index++){JSONObject transfer=itemAt(transfers,index);if(!field(transfer,"target").equals(actor))continue;TextView notice=label(agentName(field(transfer,"source"))+" 请求转接「"+field(transfer,"customer_name")+"」\n"+field(transfer,"note"),14,true);pad(notice,16,12,16,8);list.addView(notice);LinearLayout buttons=ui.row();buttons.addView(ui.primaryButton("接受转接",()->transferAct("accept",transfer,null)));buttons.addView(ui.textButton("暂不接收",()->transferAct("reject",transfer,null)));list.addView(buttons);}JSONArray availableAgents=result.optJSONArray("agents");if(availableAgents==null)availableAgents=new JSONArray();for(int index=0;index<availableAgents.length();index++){JSONObject agent=itemAt(availableAgents,index);String username=field(agent,"username");String reason=transferReason(agent);String displayStatus=flag(agent,"online")?(field(agent,"reception").equals("paused")?"暂停接新客":"接待中"):"离线";Button row=sheetRow(field(agent,"name")+(username.equals(actor)?"（我）":""),displayStatus+"　接待中 "+agent.optInt("active")+(reason.isEmpty()?"":"　"+reason),()->showTransferTarget(agent));row.setEnabled(reason.isEmpty());list.addView(row);}if(availableAgents.length()==0)list.addView(label("当前项目暂无客服成员。",14,false));if(canManageAll)list.addView(sheetRow("主管转派权限","仅当前项目",()->showDelegates(result)));sheet("客服列表",list,null,null);});}
    /**
     * The first matching reason wins; "" means the agent can receive this transfer, e.g. an
     * online, accepting agent for the caller's own open conversation with nothing pending.
     */
    private String transferReason(JSONObject agent){if(field(agent,"username").equals(field(current,"assignee")))return"当前接待人";if(!flag(agent,"online"))return"客服离线";if(field(agent,"reception").equals("paused"))return"暂停接新客";if(selected.isEmpty())return"先选择会话";if(field(current,"assignee").isEmpty())return"先接待会话";if(closed())return"会话已结束";for(int index=0;index<transfers.length();index++)if(field(itemAt(transfers,index),"conversation_id").equals(selected))return"已有转接待处理";if(!mine()&&!canDispatch)return"仅负责人或主管可转接";return"";}
    /**
     * The handover note keeps a per-conversation draft. The direct option is visible and sent as
     * true only with canDispatch. Cancelling returns to the team sheet.
     */
    private void showTransferTarget(JSONObject target){if(!transferReason(target).isEmpty())return;LinearLayout content=ui.column();TextView note=label("转接给 "+field(target,"name")+"\n对方接受前，仍由原客服负责。",15,false);pad(note,16,12,16,12);content.addView(note);EditText reason=input("交接备注（仅内部可见）",draft(selected,"transfer-note"),true,500);reason.setMinLines(3);pad(reason,16,8,16,8);content.addView(reason);reason.addTextChangedListener(watcher(value->saveDraft(selected,"transfer-note",value)));CheckBox direct=new CheckBox(activity);direct.setText("主管直接转派，无需对方确认");direct.setTextColor(ui.ink);direct.setVisibility(canDispatch?View.VISIBLE:View.GONE);content.addView(direct);sheet("确认转接",content,ui.primaryButton("确认转接",()->transferAct("request",null,json("target",field(target,"username"),"note",reason.getText().toString(),"direct",canDispatch&&direct.isChecked()))),this::showTeam);}
    /**
     * The conversation comes from the transfer or the open chat. Accepting first checks reception
     * as an assignment. On success the request's note draft is confirmed, the originating sheet
     * closes if still shown, and everything refreshes. Failures show both a toast and the error
     * line.
     */
    private void transferAct(String action,JSONObject transfer,JSONObject fields){if(busy)return;String conversation=transfer==null?selected:field(transfer,"conversation_id");int operation=generation;Dialog originating=activeDialog;Runnable send=()->{if(disposed||operation!=generation)return;busy=true;setDialogBusy(true);JSONObject body=json("action",action,"conversation",conversation);if(transfer!=null)try{body.put("transfer",field(transfer,"id"));}catch(Exception ignored){}if(fields!=null){JSONArray keys=fields.names();if(keys!=null)for(int index=0;index<keys.length();index++)try{body.put(keys.optString(index),fields.opt(keys.optString(index)));}catch(Exception ignored){}}api.post("/api/chat-transfers",body,new NativeApi.Callback(){public void done(JSONObject ignored){if(operation!=generation||disposed)return;busy=false;setDialogBusy(false);if(action.equals("request")&&fields!=null)confirmedDraft(conversation,"transfer-note",field(fields,"note"));if(activeDialog==originating)dismissSheet(false);ui.toast(action.equals("request")?(flag(fields,"direct")?"已转派给目标客服":"转接请求已发送，等待对方接收"):action.equals("accept")?"已接受转接":action.equals("cancel")?"转接已取消":"已拒绝本次转接");refresh();}public void failed(int status,String message){if(operation!=generation||disposed)return;busy=false;setDialogBusy(false);if(status==401)host.expired();else{ui.toast(message);showError(message);}}});};if(action.equals("accept"))ensureReception(true,send);else send.run();}
    /**
     * The local `agents` and `selected` shadow the fields. Candidates are agents except self and
     * roles "super" and "ow", plus manager entries, which replace the same username. Each toggle
     * posts at once and disables its box until showTeam rebuilds. initial takes the first code
     * point, so surrogate pairs stay whole; an empty name gives "客".
     */
    private void showDelegates(JSONObject result){LinearLayout content=ui.column();JSONArray agents=result.optJSONArray("agents");JSONArray entries=result.optJSONArray("managerEntries");JSONArray selectedManagers=result.optJSONArray("managers");LinkedHashMap<String,JSONObject>people=new LinkedHashMap<>();if(agents!=null)for(int index=0;index<agents.length();index++){JSONObject agent=itemAt(agents,index);if(!field(agent,"username").equals(actor)&&!field(agent,"role").equals("super")&&!field(agent,"role").equals("ow"))people.put(field(agent,"username"),agent);}if(entries!=null)for(int index=0;index<entries.length();index++){JSONObject entry=itemAt(entries,index);if(!field(entry,"username").equals(actor))people.put(field(entry,"username"),entry);}for(JSONObject person:people.values()){String username=field(person,"username");CheckBox box=new CheckBox(activity);box.setText("允许 "+field(person,"name")+" 直接转派");box.setTextColor(ui.ink);box.setMinHeight(ui.dp(48));boolean selected=false;if(selectedManagers!=null)for(int index=0;index<selectedManagers.length();index++)if(selectedManagers.optString(index).equals(username))selected=true;box.setChecked(selected);box.setOnCheckedChangeListener((button,checked)->{box.setEnabled(false);api.post("/api/chat-transfers",json("action","delegate","site",site,"target",username,"enabled",checked),callback(generation,ignored->{ui.toast("转派权限已更新");showTeam();}));});content.addView(box);}sheet("主管转派权限",content,null,this::showTeam);}    private static String initial(String value){return value.isEmpty()?"客":value.substring(0,value.offsetByCodePoints(0,1));}

    /**
     * A footer item is added while hasMore; ids are positions, and row views are built fresh
     * rather than recycled.
     */
    private final class RowsAdapter extends BaseAdapter{public int getCount(){return rows.length()+(hasMore?1:0);}public Object getItem(int position){return position<rows.length()?itemAt(rows,position):null;}public long getItemId(int position){return position;}
        /**
         * The footer loads the next page. The row time uses last_message_at, falling back to
         * updated. The unread badge caps at "99+". The team inbox or a pending transfer adds a
         * secondary line.
         */
        public View getView(int position,View reused,ViewGroup parent){if(position>=rows.length()){TextView more=label("加载下一页",14,true);more.setGravity(Gravity.CENTER);more.setHeight(ui.dp(56));return more;}JSONObject row=itemAt(rows,position);LinearLayout root=ui.row();root.setGravity(Gravity.CENTER_VERTICAL);pad(root,16,12,16,12);root.setMinimumHeight(ui.dp(80));TextView avatar=label(initial(field(row,"customer_name")),16,true);avatar.setGravity(Gravity.CENTER);avatar.setTextColor(ui.primary);avatar.setBackground(ui.shape(ui.outgoing,10));LinearLayout.LayoutParams avatarParams=layoutParams(40,40);avatarParams.rightMargin=ui.dp(12);root.addView(avatar,avatarParams);LinearLayout body=ui.column();LinearLayout top=ui.row();top.setGravity(Gravity.CENTER_VERTICAL);TextView name=label(field(row,"customer_name"),16,true);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);top.addView(name,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));TextView time=label(NativeConversations.this.time(row.optLong("last_message_at",row.optLong("updated"))),12,false);time.setTextColor(ui.secondary);top.addView(time);body.addView(top);LinearLayout bottom=ui.row();bottom.setGravity(Gravity.CENTER_VERTICAL);TextView preview=label(field(row,"last_message").isEmpty()?"暂无消息":field(row,"last_message"),14,false);preview.setTextColor(ui.secondary);preview.setSingleLine(true);preview.setEllipsize(TextUtils.TruncateAt.END);bottom.addView(preview,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));if(row.optInt("unread")>0){TextView unread=label(row.optInt("unread")>99?"99+":String.valueOf(row.optInt("unread")),11,true);unread.setTextColor(ui.onPrimary);unread.setGravity(Gravity.CENTER);unread.setMinWidth(ui.dp(20));unread.setBackground(ui.shape(ui.primary,10));pad(unread,5,1,5,1);bottom.addView(unread);}body.addView(bottom);if(inbox.equals("team")||flag(row,"transfer_pending")){TextView extra=label((inbox.equals("team")?("接待："+(field(row,"assignee").isEmpty()?"未分配":agentName(field(row,"assignee")))):"")+(flag(row,"transfer_pending")?"　转接待接收":""),12,false);extra.setTextColor(ui.secondary);body.addView(extra);}root.addView(body,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));return root;}}
    /**
     * Measures the scroll before the resize: the bottom counts as pinned if the last item ended
     * within 4 dp of the old bottom. After a real height change, such as the keyboard opening, a
     * post either keeps the end visible (then tries a read) or restores the first item and offset.
     * resizeVersion lets only the latest resize apply.
     */
    private final class ChatHistory extends ListView{private int resizeVersion; ChatHistory(){super(activity);}@Override protected void onSizeChanged(int width,int height,int previousWidth,int previousHeight){int firstPosition=getFirstVisiblePosition();View first=getChildAt(0);View last=getChildAt(getChildCount()-1);int offset=first==null?0:first.getTop()-getPaddingTop();boolean atBottom=getCount()==0||(getLastVisiblePosition()>=getCount()-1&&last!=null&&last.getBottom()<=previousHeight-getPaddingBottom()+ui.dp(4));super.onSizeChanged(width,height,previousWidth,previousHeight);if(previousHeight<=0||height<=0||height==previousHeight)return;int version=++resizeVersion;post(()->{if(disposed||history!=this||version!=resizeVersion||getCount()==0)return;if(atBottom){setSelection(getCount()-1);post(()->{if(history==this&&version==resizeVersion)maybeRead();});}else{setSelectionFromTop(firstPosition,offset);}});}}
    /**
     * With hasOlder, position 0 is the load-older header and message index is position minus 1.
     */
    private final class MessageAdapter extends BaseAdapter{public int getCount(){return messages.length()+(hasOlder?1:0);}public Object getItem(int position){return itemAt(messages,position-(hasOlder?1:0));}public long getItemId(int position){return position;}
        /**
         * Outbound messages align to the end, notes to the centre, inbound to the start with an
         * avatar; inbound times indent 44 dp (36 avatar plus 8 margin). Text width is the root
         * width (or the screen) minus 80 dp, or 116 dp with an avatar, and never less than 120 dp:
         * 1080 px at density 3 leaves 732 px inbound. Attachments open the web flow.
         */
        public View getView(int position,View reused,ViewGroup parent){if(hasOlder&&position==0){Button load=ui.textButton(olderBusy?"加载中…":"加载更早消息",()->{if(!olderBusy)loadDetail(true);});load.setEnabled(!olderBusy);return load;}JSONObject message=itemAt(messages,position-(hasOlder?1:0));String direction=field(message,"direction");boolean sent=direction.equals("outbound");boolean note=direction.equals("note");int gravity=note?Gravity.CENTER_HORIZONTAL:(sent?Gravity.END:Gravity.START);LinearLayout root=ui.column();root.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,WRAP_CONTENT));pad(root,0,4,0,8);root.setGravity(gravity);TextView time=label((note?"内部备注　":"")+NativeConversations.this.time(message.optLong("created")),12,false);time.setTextColor(ui.secondary);pad(time,4,0,4,4);time.setGravity(gravity);LinearLayout.LayoutParams timeParams=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);timeParams.gravity=gravity;if(!sent&&!note)timeParams.leftMargin=ui.dp(44);root.addView(time,timeParams);LinearLayout line=ui.row();line.setGravity(Gravity.TOP);if(!sent&&!note){TextView avatar=label(initial(field(current,"customer_name")),14,true);avatar.setGravity(Gravity.CENTER);avatar.setTextColor(ui.primary);avatar.setBackground(ui.shape(ui.outgoing,9));LinearLayout.LayoutParams avatarParams=layoutParams(36,36);avatarParams.rightMargin=ui.dp(8);line.addView(avatar,avatarParams);}LinearLayout bubble=ui.column();pad(bubble,12,10,12,10);bubble.setBackground(ui.shape(sent?ui.outgoing:(note?ui.input:ui.incoming),12));String body=field(message,"body");if(!body.isEmpty()){TextView text=label(body,16,false);text.setTextIsSelectable(true);text.setMaxWidth(Math.max(ui.dp(120),(NativeConversations.this.root.getWidth()>0?NativeConversations.this.root.getWidth():activity.getResources().getDisplayMetrics().widthPixels)-ui.dp(sent||note?80:116)));bubble.addView(text,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));}JSONObject attachment=message.optJSONObject("attachment");if(attachment!=null)bubble.addView(sheetRow(field(attachment,"mime").startsWith("audio/")?"语音消息":(field(attachment,"mime").startsWith("image/")?"图片":field(attachment,"name")),"打开查看",()->host.webFlow("/agent?site="+enc(site)+"&chatSite="+enc(site)+"&nativeConversation="+enc(selected)+"&nativeMedia=attachment")),new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));line.addView(bubble,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));LinearLayout.LayoutParams lineParams=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT);lineParams.gravity=gravity;root.addView(line,lineParams);return root;}}
}
