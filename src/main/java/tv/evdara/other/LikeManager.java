/*
 * Manages the favourite TV channels shown in the main menu: it toggles likes on the server,
 * reloads the favourites list, lets the user reorder favourites and saves that order. Each request
 * goes through HttpAsyncClient with an HttpCallback that handles only non-cached answers. The
 * refresh methods fill favsForGroupList in pairs: each channel sits at an even index and is
 * followed by a synthetic epgFragment row holding its shortened current programme title, so saving
 * order, selection and reordering all step by two. mainMenu.MENU_TYPE decides which list a
 * position refers to: 3 is the favourites grid, anything else the channel list. init() must run
 * before any method that uses favoritesAdapter.
 */
package tv.evdara.other;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.android.MainMenuDialog;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.tv.ChannelAdapter;
import tv.evdara.tv.tvchannel;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class LikeManager {
    private static final String TAG = "Like";
    public VideoPlayerActivity ctx;
    MainMenuDialog mainMenu;

    /**
     * True while the user is in edit mode; showFavoritesDialog and checkEditMode read it to pick
     * labels and to ask before the menu is left.
     */
    public boolean editMode = false;
    public boolean editModeChannelSelected = false;

    /**
     * Channels as last parsed from the server, without the programme rows; likes are looked up
     * here by channel name.
     */
    public ArrayList<tvchannel> mFavoritesTVList = new ArrayList<tvchannel>();
    /**
     * Final, so the adapter created in init() keeps the same list; the list is always cleared and
     * refilled in place, never replaced.
     */
    public final List<tvchannel> favsForGroupList = new ArrayList<tvchannel>();
    public ChannelAdapter favoritesAdapter;

    public int lastLikePosition = 0;

    public LikeManager(VideoPlayerActivity ctx,MainMenuDialog mainMenu) {
        super();
        this.ctx = ctx;
        this.mainMenu = mainMenu;
    }

    /**
     * Must run before any refresh or edit method, since they all use favoritesAdapter; the adapter
     * shares favsForGroupList by reference and takes the activity's auth.
     */
    public void init(){
        favoritesAdapter = new ChannelAdapter(ctx, favsForGroupList);
        favoritesAdapter.auth = ctx.auth;
    }

    /**
     * Builds a two-item menu: item 0 adds or removes the like, and item 1 enters or leaves edit
     * mode. In the channel list (MENU_TYPE 1) the channel at position is looked up by name among
     * the favourites; in the favourites grid (MENU_TYPE 3) it counts as a favourite by definition;
     * any other type shows the add label.
     */
    public void showFavoritesDialog(final tvchannel ch, final int position){
        Log.v(TAG,"showFavoritesDialog");
        boolean isChannelFav = false;
        if(mainMenu.MENU_TYPE == 1){
            for (int f = 0; f < mFavoritesTVList.size(); f++){
                if (mainMenu.channelsForGroupList.get(position).name.equals(mFavoritesTVList.get(f).name) ) {
                    isChannelFav = true;
                    break;
                }
            }
        }else if(mainMenu.MENU_TYPE == 3){

            isChannelFav = true;
        }

        List<String> items = new ArrayList<String>();
        if(isChannelFav){
            items.add(ctx.getResources().getString(R.string.favs_delete));
        }else{
            items.add(ctx.getResources().getString(R.string.favs_add));
        }

        if(!editMode){
            items.add(ctx.getResources().getString(R.string.favs_editmode));
        }else{
            items.add(ctx.getResources().getString(R.string.favs_editmode_exit));
        }


        // Exactly two items are always added above, so indices 0 and 1 match the which values
        // handled in onClick.
        final CharSequence[] itemsS = {items.get(0), items.get(1)};

        Log.v(TAG,"Form");
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).
                setTitle("").
                setItems(itemsS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The local flag is flipped before the request is sent; once a non-cached
                        // answer arrives, the favourites are reloaded, which resets the flags
                        // through refreshLikeList.
                        if (which == 0) {//Btn1
                            HttpAsyncClient sad = new HttpAsyncClient(ctx, "");
                            sad.showProgressDialog = false;
                            sad.callBack = new HttpCallback() {

                                public void callBack(String result, boolean gettedFromCache) {
                                    if (!gettedFromCache) {

                                        Log.v(TAG, "Vse OK!");

                                        Log.v(TAG, "Answer!!:" + result);
                                        refreshFavoritesTVChannelsWithoutGUI();
                                    }
                                }

                                public void Prepare() {
                                }
                            };

                            invertLikeOnCurrentChannel(position);
                            Log.v(TAG, "position==="+position);

                            // The same like request is sent for both add and remove and carries
                            // only the channel id.
                            String LIKE = "&like=" + ch.id;

                            final String REQUEST = VideoPlayerActivity.getServer() + "appsrvr/v1/" +"?get=like&lang=xml" + LIKE + "&object=tv";

                            Log.v(TAG, "URL:" + REQUEST);
                            sad.execute(new String[] {REQUEST});

                        }else if (which == 1) {//Btn2
                            // In the favourites grid, edit mode allows reordering; in the channel
                            // list it only changes the header.
                            if(!editMode){
                                if(mainMenu.MENU_TYPE == 3){
                                    selectEditFavorite(position);
                                }else{
                                    selectEditChannels(position);
                                }
                            }else{
                                if(mainMenu.MENU_TYPE == 3){
                                    resetEditFavorite();
                                }else{
                                    resetEditChannels();
                                }
                            }
                        }
                    }
                });

        final AlertDialog dialog = builder.create();
        Log.v(TAG, "Veshaem obrabotchik");

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
    }
    /**
     * Enters reorder mode for favourites and redraws the grid; position is not used.
     */
    public void selectEditFavorite(int position){
        Log.v(TAG,"selectEdit");
        editMode = true;
        editModeChannelSelected = false;

        mainMenu.header.setText(ctx.getResources().getString(R.string.favs_title_editmode));
        favoritesAdapter.notifyDataSetChanged();
    }
    public void selectEditChannels(int position){
        mainMenu.header.setText(ctx.getResources().getString(R.string.favs_title_editmode2));
        editMode = true;
    }
    public void resetEditChannels(){
        mainMenu.header.setText(ctx.getResources().getString(R.string.menu_header_channels));
        editMode = false;
    }
    /**
     * Leaves edit mode and saves the current favourites order to the server. The grid's selected
     * item id is used as an index into favsForGroupList to clear that row's isSelected flag.
     */
    public void resetEditFavorite(){
        editMode = false;
        mainMenu.header.setText(ctx.getResources().getString(R.string.tv_favoriteb));

        int position = (int) mainMenu.glv.getSelectedItemId();
        favsForGroupList.get(position).isSelected = false;

        favoritesAdapter.notifyDataSetChanged();

        HttpAsyncClient sad = new HttpAsyncClient(ctx, "");
        sad.showProgressDialog = false;
        sad.callBack = new HttpCallback() {

            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {

                    Log.v(TAG, "Vse sohranilos!");

                    Log.v(TAG, "Answer:" + result);

                }
            }

            public void Prepare() {
            }
        };

        // Example: favourites 10 and 20 stored as [10, fragment, 20, fragment] give "10,20,", sent
        // as &favorites=,10,20, with a leading and a trailing comma.
        String channelsOrder = getChannelOrderString();

        String favoritesParam = "&favorites=,"+channelsOrder;


        final String REQUEST = VideoPlayerActivity.getServer() + "appsrvr/v1/" +"?get=saveFavorites&lang=xml" + favoritesParam;

        Log.v(TAG, "Req:" + REQUEST);
        sad.execute(new String[] {REQUEST});
    }
    /**
     * Takes the id at every even index, i.e. only the channels, skipping the programme rows; an
     * empty list gives an empty string.
     */
    String getChannelOrderString(){
        String order = "";
        for(int i = 0; i<favsForGroupList.size(); i=i+2){
            order+=favsForGroupList.get(i).id+",";
        }
        return order;
    }
    /**
     * Guards leaving the menu: mode 1 goes back, 2 exits and 3 goes to the main menu. Outside edit
     * mode it acts at once. In edit mode it asks first: OK leaves edit mode (saving the order for
     * favourites) and then acts, while Cancel does nothing and stays in edit mode.
     */
    public void checkEditMode(final int mode){
        if(editMode){
            Log.v(TAG,"Exit from Edit Mode");
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(ctx.getResources().getString(R.string.exit_edit_warning))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if(mainMenu.MENU_TYPE == 3){
                                resetEditFavorite();
                            }else{
                                resetEditChannels();
                            }
                            editMode = false;
                            mainMenuFunctionRunner(mode);
                        }
                    })
                    .setNegativeButton(ctx.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }else{
            mainMenuFunctionRunner(mode);
        }
    }
    /**
     * Any mode other than 1, 2 or 3 does nothing.
     */
    void mainMenuFunctionRunner(int mode){
        if(mode == 1){
            mainMenu._internalBackToMenu();
        }else if(mode == 2){
            mainMenu._internalExit();
        }else if(mode == 3){
            mainMenu._internalGoToMainMenu();
        }
    }
    /**
     * Sends the like request and flips ch.islike at once without waiting for the answer; a fresh
     * response then reloads the favourites, which recomputes the flags.
     */
    public void likeChannel(final tvchannel ch){
        Log.v(TAG, "Select1");


        HttpAsyncClient sad = new HttpAsyncClient(ctx, "");
        sad.showProgressDialog = false;
        sad.callBack = new HttpCallback() {

            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {

                    Log.v(TAG, "Vse OK!");

                    Log.v(TAG, "Answer!!:" + result);
                    refreshFavoritesTVChannelsWithoutGUI();

                }
            }

            public void Prepare() {
            }
        };


        String LIKE = "&like="+ch.id;

        final String REQUEST = VideoPlayerActivity.getServer() + "appsrvr/v1/" +"?get=like&lang=xml"+LIKE+"&object=tv";
        Log.v(TAG, "URL:"+REQUEST);
        sad.execute(new String[] {REQUEST});

        ch.islike = !ch.islike;
        mainMenu.channelsForGroupAdapter.notifyDataSetChanged();
    }
    /**
     * Reloads the favourites into the grid and shows a progress dialog. The list is cleared and
     * the adapter attached right away, so the grid stays empty until the callback refills it in
     * pairs and selects row chNumInFavs*2.
     */
    public void refreshFavoritesTVChannels(){
        Log.v(TAG,"refreshFavoritesTVChannels");

        favsForGroupList.clear();
        HttpAsyncClient sad = new HttpAsyncClient(ctx, "Обновляется список передач...");
        sad.callBack = new HttpCallback() {

            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {
                    try {

                        Log.v(TAG,"Result:"+result);

                        // Replaces mFavoritesTVList with the list the parser returns rather than
                        // refilling the old one.
                        mFavoritesTVList = mainMenu.tvParser.parseTVChannels(result);

                        for(int i=0;i<mFavoritesTVList.size();i++){

                            favsForGroupList.add(mFavoritesTVList.get(i));


                            // Each channel is followed by a synthetic row flagged epgFragment; its
                            // name is the current programme title, or stays empty when there is
                            // none.
                            tvchannel epgFragment = new tvchannel("","");
                            epgFragment.epgFragment = true;
                            if(mFavoritesTVList.get(i).current!=null){
                                String trunc = mFavoritesTVList.get(i).current.title;
                                int MAX_LEN = 25;
                                // Titles longer than 25 characters keep only their first 24: a
                                // 30-character title is cut to 24, while a 25-character title is
                                // kept whole.
                                if(trunc.length()>MAX_LEN){
                                    trunc = trunc.substring(0,24);
                                }

                                epgFragment.name = trunc;
                            }

                            favsForGroupList.add(epgFragment);
                        }

                        mainMenu.groupAdapter.notifyDataSetChanged();

                        mainMenu.glv.setAdapter(favoritesAdapter);
                        favoritesAdapter.notifyDataSetChanged();
                        mainMenu.glv.requestFocusFromTouch();
                        // Doubling turns a channel index into the row of its pair, e.g. the third
                        // favourite (index 2) is row 4.
                        mainMenu.glv.setSelection(mainMenu.chNumInFavs*2);
                        mainMenu.fillChannelInfoBarEx();
                        mainMenu.channelsForGroupAdapter.notifyDataSetChanged();
                    } catch (XmlPullParserException e) {

                        e.printStackTrace();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            public void Prepare() {
            }
        };

        final String REQUEST = VideoPlayerActivity.getServer() + "appsrvr/v1/" +"?get=favoritesChannel&lang=xml";
        sad.execute(new String[] {REQUEST});


        // Runs before the callback arrives, which fills the list later.
        mainMenu.glv.setAdapter(favoritesAdapter);

        favsForGroupList.clear();
        favoritesAdapter.notifyDataSetChanged();
    }
    /**
     * Same reload as refreshFavoritesTVChannels, but it keeps the grid's adapter and selection as
     * they are. It then recomputes the like flags in the channel list and gives focus back to the
     * grid only if the grid had it before the list was cleared.
     */
    public void refreshFavoritesTVChannelsWithoutGUI(){
        Log.v(TAG,"refreshFavoritesTVChannelsGUI");

        // Read before the list is emptied, so focus can be restored to the grid afterwards.
        final boolean gridHadFocus = mainMenu.glv.hasFocus();
        favsForGroupList.clear();
        favoritesAdapter.notifyDataSetChanged();
        HttpAsyncClient sad = new HttpAsyncClient(ctx, "Обновляется список передач...");
        sad.callBack = new HttpCallback() {

            public void callBack(String result, boolean gettedFromCache) {
                if (!gettedFromCache) {
                    try {

                        Log.v(TAG,"Answer:"+result);

                        mFavoritesTVList = mainMenu.tvParser.parseTVChannels(result);
                        Log.v(TAG,"Poluchili==="+mFavoritesTVList.size());
                        for(int i=0;i<mFavoritesTVList.size();i++){
                            favsForGroupList.add(mFavoritesTVList.get(i));


                            tvchannel epgFragment = new tvchannel("","");
                            epgFragment.epgFragment = true;
                            if(mFavoritesTVList.get(i).current!=null){
                                String trunc = mFavoritesTVList.get(i).current.title;
                                int MAX_LEN = 25;
                                if(trunc.length()>MAX_LEN){
                                    trunc = trunc.substring(0,24);
                                }

                                epgFragment.name = trunc;
                            }
                            favsForGroupList.add(epgFragment);
                        }


                        // Must follow the parse, because refreshLikeList compares names against
                        // the new mFavoritesTVList.
                        refreshLikeList();

                        favoritesAdapter.notifyDataSetChanged();
                        if(gridHadFocus) mainMenu.glv.requestFocus();
                    } catch (XmlPullParserException e) {

                        e.printStackTrace();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            public void Prepare() {
            }
        };

        final String REQUEST = VideoPlayerActivity.getServer() + "appsrvr/v1/" +"?get=favoritesChannel&lang=xml";
        sad.execute(new String[]{REQUEST});
    }
    /**
     * Sets islike on every even (channel) row of the channel list by matching names against
     * mFavoritesTVList, checking every favourite for each channel; odd rows are left untouched.
     */
    void refreshLikeList(){
        for(int i=0;i<mainMenu.channelsForGroupList.size();i=i+2){
            boolean found = false;
            for (int f = 0; f < mFavoritesTVList.size(); f++){
                if (mainMenu.channelsForGroupList.get(i).name.equals(mFavoritesTVList.get(f).name) ) {
                    found = true;
                    break;
                }
            }

            mainMenu.channelsForGroupList.get(i).islike = found;
        }

        mainMenu.channelsForGroupAdapter.notifyDataSetChanged();
    }
    /**
     * With MENU_TYPE 3 the flag is flipped in the favourites list, otherwise in the channel list;
     * only the channel list adapter is notified.
     */
    public void invertLikeOnCurrentChannel(int position){

        if(mainMenu.MENU_TYPE == 3){
            favsForGroupList.get(position).islike = !favsForGroupList.get(position).islike;
        }else{
            mainMenu.channelsForGroupList.get(position).islike = !mainMenu.channelsForGroupList.get(position).islike;
        }
        mainMenu.channelsForGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Matches by name, not id, so a channel counts as liked if any favourite has the same name;
     * returns false when there are no favourites.
     */
    public boolean isChannelLike(tvchannel ch){

        boolean found = false;
        for (int f = 0; f < mFavoritesTVList.size(); f++){
            if (ch.name.equals(mFavoritesTVList.get(f).name) ) {
                found = true;
                break;
            }
        }

        return found;

    }
    /**
     * Swaps the selected channel and its programme row with the pair below. The bound position+4
     * <= size ensures that pair exists: with 3 favourites (size 6), position 2 swaps with rows
     * 4/5, while position 4 does nothing. The selection follows to position+2.
     */
    public void dragSelectedChannelDown(){
        int position = (int) mainMenu.glv.getSelectedItemId();
        if(position+4<=favsForGroupList.size()){
            tvchannel temp = favsForGroupList.get(position+2);
            favsForGroupList.set(position+2, favsForGroupList.get(position));
            favsForGroupList.set(position, temp);

            tvchannel temp1 = favsForGroupList.get(position+3);
            favsForGroupList.set(position+3, favsForGroupList.get(position+1));
            favsForGroupList.set(position+1, temp1);

            mainMenu.glv.setSelection(position+2);
            favoritesAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Mirror of the move down: position-2 >= 0 ensures a pair exists above, so position 2 swaps
     * rows 2/3 with rows 0/1 and the selection moves to 0, while position 0 does nothing.
     */
    public void dragSelectedChannelUp(){
        int position = (int)mainMenu.glv.getSelectedItemId();
        if(position-2>=0){
            tvchannel temp = favsForGroupList.get(position-2);
            favsForGroupList.set(position-2, favsForGroupList.get(position));
            favsForGroupList.set(position, temp);

            tvchannel temp1 = favsForGroupList.get(position-1);
            favsForGroupList.set(position-1, favsForGroupList.get(position+1));
            favsForGroupList.set(position+1, temp1);

            mainMenu.glv.setSelection(position-2);
            favoritesAdapter.notifyDataSetChanged();
        }
    }
}
