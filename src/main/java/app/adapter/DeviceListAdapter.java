/*
 * Feeds a list of tracked markers from a LinkedHashMap keyed by integer id, whose iteration order
 * is the row order, so every position is turned into a key by indexing the key set. The
 * constructor, updateItems, showViewAll and showFiltered each rebuild that map from a source map
 * with their own exclusion rules, and the two show methods also set the view-all or filter flag
 * and broadcast the new row count. onBindItem picks the profile shape, badges and distance text
 * from markerMode and hands the status icon to setStatusIcons, which chooses an offline, battery,
 * stale or animated motion icon. Selection and check state live on the tracker objects themselves,
 * and sorting replaces the map with a reordered copy built by sortedCopy.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.activity.BaseApplication;
import com.google.android.gms.maps.model.Marker;

import app.dialog.RouteEntryComparator;
import app.model.DogMarkerTracker;
import theme.ThemeColors;
import app.map2.TrackingController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Row order and row identity both come from items, so anything that reorders or replaces that map
 * has to be followed by a notify call to keep the positions the list holds in step.
 */
public class DeviceListAdapter extends HeaderRecyclerAdapter {
    /**
     * Tracker per integer key; the LinkedHashMap keeps insertion order, which is the displayed
     * order, and the whole map is swapped for a new one whenever sortedCopy runs.
     */
    public LinkedHashMap<Integer, DogMarkerTracker> items;

    /**
     * Row layout that onCreateItem inflates for every item.
     */
    public int layoutResId;
    public Context context;
    public LayoutInflater inflater;

    /**
     * Passed to RouteEntryComparator by sortedCopy to choose the sort direction.
     */
    public boolean sortAscending = false;
    /**
     * Set together with inFilterMode by showViewAll and showFiltered so that at most one is true;
     * while either is on, indexOfKey sorts before searching, and while this one is on, rows are
     * highlighted by checked rather than wasSelected.
     */
    public boolean inViewAllMode = false;
    public boolean inFilterMode = false;
    /**
     * Key and row index of the current selection, both written by selectItem; selectedPosition
     * becomes -1 when indexOfKey cannot find the key.
     */
    public int selectedId = 0;
    public int selectedPosition = 0;
    /**
     * Read only by resortIfNeeded; this class never sets it.
     */
    public boolean sortPending = false;

    // 저장소와 통신하기 위한 액세스 변수 선언
    public SharedPreferences pref;

    /**
     * Copies qualifying entries from mapInfo into a fresh map, so adding or removing entries in
     * mapInfo later does not change the rows. Entries with moveCount 0 or markerMode 1 are
     * skipped; for a source with keys 5, 8 and 9 where 8 has moveCount 0, the rows are 5 at
     * position 0 and 9 at position 1.
     */
    public DeviceListAdapter(Context context, int layoutResId, LinkedHashMap<Integer, DogMarkerTracker> mapInfo){
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new LinkedHashMap<>();

        // 자신을 제외한 나머지만 리스트에 등록한다
        for (int markChild: mapInfo.keySet()) {
            DogMarkerTracker markerDevice = mapInfo.get(markChild);
            if(markerDevice.moveCount == 0 || markerDevice.markerMode == 1){
                continue;
            }
            this.items.put(markChild, markerDevice);
        }

        this.layoutResId = layoutResId;

        // 저장소 객체 액세스 개시
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every row uses the same view type, 0.
     */
    @Override
    public int getItemType(int position) { return 0; }

    @Override
    public int getItemCount() {
        // A null map counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindItem(final ItemViewHolder viewHolder, int position){
        // Positions map to keys by copying the key set to an array on each bind, so one bind costs
        // time linear in the list size and relies on the map not changing between the notify call
        // and the bind.
        int key = (int) items.keySet().toArray()[position];
        DogMarkerTracker dogMarker = items.get(key);

        // 견명(가명) 설정
        viewHolder.profileImage.setColorFilter(dogMarker.markerType.color, PorterDuff.Mode.SRC_IN);

        viewHolder.nameText.setText(dogMarker.label);
        // Both badges are hidden first because view holders are recycled; only modes 7, 8, 9 and
        // 10 turn miniText back on and only 11 and 12 turn seText on, so a row never keeps a badge
        // from its previous item.
        viewHolder.miniText.setVisibility(View.GONE);
        viewHolder.seText.setVisibility(View.GONE);

        // Modes 5, 6, 9 and 10 use the rectangular profile and the listed others the circular one;
        // modes 2, 4, 8, 12, 6 and 10 show sharedFrame. A markerMode not listed here leaves the
        // profile, distance and icons as the recycled view last had them.
        switch(dogMarker.markerMode){
            case 1:
                // meText and stateIcon are set here, but setStatusIcons then sets both again from
                // the battery flag, so its result is what shows.
                viewHolder.profileImage.setImageResource(R.drawable.profile_circle);
                viewHolder.meText.setVisibility(View.VISIBLE);
                viewHolder.distanceText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.GONE);
                viewHolder.stateIcon.setVisibility(View.GONE);
                setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                break;

            case 2:
                viewHolder.profileImage.setImageResource(R.drawable.profile_circle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.VISIBLE);

                // With moveCount 0 the distance and status icon are hidden; otherwise
                // setStatusIcons decides visibility and the icon background is then replaced with
                // person_icon, clearing any background a previous bind left.
                if (dogMarker.moveCount == 0) {
                    viewHolder.distanceText.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }else{
                    setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                    viewHolder.stateIcon.setBackground(null);
                    viewHolder.stateIcon.setBackgroundResource(R.drawable.person_icon);
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                    viewHolder.distanceText.setText(dogMarker.distanceText);
                    // Sizing in dp keeps the distance text from following the user's font scale;
                    // every branch uses the same 19 dp.
                    viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                }

                break;

            case 3:
            case 7:
            case 11:
                // The shared block tells the three modes apart only for the badge: 7 gets
                // miniText, 11 gets seText, and 3 keeps both hidden from the reset above.
                if (dogMarker.markerMode == 7) {
                    viewHolder.miniText.setVisibility(View.VISIBLE);
                    viewHolder.seText.setVisibility(View.GONE);
                }else if(dogMarker.markerMode == 11){
                    viewHolder.miniText.setVisibility(View.GONE);
                    viewHolder.seText.setVisibility(View.VISIBLE);

                }
                viewHolder.profileImage.setImageResource(R.drawable.profile_circle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.GONE);

                if (dogMarker.moveCount == 0) {
                    viewHolder.distanceText.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }else{
                    setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                    viewHolder.distanceText.setText(dogMarker.distanceText);
                    viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                }

                break;

            case 4:
            case 8:
            case 12:
                // Same badge split as the 3, 7 and 11 block, but sharedFrame is shown instead of
                // hidden.
                if (dogMarker.markerMode == 8) {
                    viewHolder.miniText.setVisibility(View.VISIBLE);
                    viewHolder.seText.setVisibility(View.GONE);
                }else if(dogMarker.markerMode == 12){
                    viewHolder.miniText.setVisibility(View.GONE);
                    viewHolder.seText.setVisibility(View.VISIBLE);

                }
                viewHolder.profileImage.setImageResource(R.drawable.profile_circle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.VISIBLE);

                if (dogMarker.moveCount == 0) {
                    viewHolder.distanceText.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }else{
                    setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                    viewHolder.distanceText.setText(dogMarker.distanceText);
                    viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                }

                break;
            case 5:
            case 9:
                // Only mode 9 gets a badge here; seText stays hidden from the reset above.
                if (dogMarker.markerMode == 9) {
                    viewHolder.miniText.setVisibility(View.VISIBLE);
                }
                viewHolder.profileImage.setImageResource(R.drawable.profile_rectangle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.GONE);

                if (dogMarker.moveCount == 0) {
                    viewHolder.distanceText.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }else{
                    setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                    viewHolder.distanceText.setText(dogMarker.distanceText);
                    viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                }
                break;
            case 6:
            case 10:
                if (dogMarker.markerMode == 10) {
                    viewHolder.miniText.setVisibility(View.VISIBLE);
                }
                viewHolder.profileImage.setImageResource(R.drawable.profile_rectangle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.VISIBLE);

                if (dogMarker.moveCount == 0) {
                    viewHolder.distanceText.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }else{
                    setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);
                    viewHolder.distanceText.setVisibility(View.VISIBLE);
                    viewHolder.distanceText.setText(dogMarker.distanceText);
                    viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                }
                break;

            // Unlike the other modes, the distance is shown whatever moveCount is, and
            // setStatusIcons picks the icon from the selected marker's tag.
            case 23:
                viewHolder.profileImage.setImageResource(R.drawable.profile_circle);
                viewHolder.meText.setVisibility(View.GONE);
                viewHolder.sharedFrame.setVisibility(View.GONE);

                setStatusIcons(viewHolder.disIcon, viewHolder.stateIcon, viewHolder.meText, dogMarker);

                viewHolder.distanceText.setVisibility(View.VISIBLE);
                viewHolder.distanceText.setText(dogMarker.distanceText);
                viewHolder.distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

                break;

        }

        // The highlight follows checked in view-all mode and wasSelected otherwise, so switching
        // modes changes which flag a rebind shows.
        if(inViewAllMode){
            setRowBackground(this.context, viewHolder, dogMarker.checked);
        }else{
            setRowBackground(this.context, viewHolder, dogMarker.wasSelected);
        }

    }

    @Override
    public ItemViewHolder onCreateItem(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false returns the row view itself, leaving it to the list to
        // attach it.
        View view = inflater.inflate(this.layoutResId, parent, false);
        ItemViewHolder viewHolder = new ItemViewHolder(view);

        return viewHolder;
    }

    /**
     * getter, setter 모음
     */
    public LinkedHashMap<Integer, DogMarkerTracker> getItems(){
        // Returns the live map rather than a copy, so changes made through it reach the rows only
        // after a notify call.
        return this.items;
    }

    /**
     * 아무것도 선택되어 있지 않을시 최상단의 int key 값을 반환함
     * @return int key
     */
    public int getSelectedKey(){
        // Starts from the first key as a default and replaces it with each non-paused entry whose
        // wasSelected is set, so the last such entry in iteration order wins; a null or empty map
        // gives -1. For keys 4, 7 and 9 where 7 and 9 are selected and 9 is paused, the result is
        // 7.
        int key;
        if((this.items == null) || (this.items.size() == 0)){
            key = -1;
        }else{
            key = (int) this.items.keySet().toArray()[0];

            for(int tgt: this.items.keySet()){
                DogMarkerTracker device = this.items.get(tgt);
                if(!device.isPaused){
                    if(device.wasSelected){
                        key = tgt;
                    }
                }
            }
        }

        return key;
    }

    /**
     * Drops the row at index (its map entry) and tells the list.
     */
    public void removeAt(int index) {
        // index is a position in iteration order and must lie in 0 to size-1, or the array lookup
        // throws.
        this.items.remove(this.items.keySet().toArray()[index]);
        // Only the removed row is announced, so the list shifts the later rows up by one without
        // rebinding them all.
        notifyItemRemoved(index);
    }

    /**
     * Returns the row of targetKey, or -1 when absent. In view-all or filter mode it first
     * replaces items with a sorted copy and refreshes the whole list, so the index matches the
     * sorted order and any index taken before the call may no longer hold.
     */
    public int indexOfKey(int targetKey){
        // 전체 보기 또는 필터 모드에서는 먼저 정렬한다
        if(inViewAllMode || inFilterMode){
            this.items = sortedCopy(this.items);
            notifyDataSetChanged();
        }

        int index = -1;

        List<Integer> keyList = new ArrayList<>(this.items.keySet());
        int nSize = keyList.size();

        // The loop runs on after a match, but keys in a map are unique, so at most one position
        // can match.
        for(int i = 0; i < nSize; i++){
            int key = keyList.get(i);

            if (key == targetKey) {
                index = i;
            }
        }

        return index;

    }

    /**
     * 전체 항목 선택 여부 체크
     * @return boolean
     */
    public boolean areAllChecked(){
        // Returns false for an empty map. Paused entries are ignored, so a map whose entries are
        // all paused yields true; entries A checked, B unchecked but paused and C checked also
        // give true.
        boolean retFlag = false;

        if(this.items.keySet().iterator().hasNext()){
            retFlag = true;
            for(int itemKey: this.items.keySet()){
                DogMarkerTracker device = this.items.get(itemKey);
                if(!device.isPaused){
                    retFlag &= device.checked;
                }
            }
        }

        return retFlag;
}

    /**
     * 항목 선택 플래그 전환
     * @param checkItemIndex 전환 대상 항목의 index
     * @return 전환후 flag 반환
     */
    public boolean toggleChecked(int checkItemIndex){
        // Flips checked on the row at checkItemIndex, rebinds that row and returns the new value;
        // any exception, such as an index out of range, is printed and the result is false.
        boolean flag = false;
        try {

            if ((this.items != null) && (this.items.size() > 0)) {
                int markChild = (int) this.items.keySet().toArray()[checkItemIndex];

                DogMarkerTracker itemSel = this.items.get(markChild);

                boolean checkAttr = itemSel.checked;

                // 선택 상태 전환
                if (checkAttr) {
                    itemSel.checked = !checkAttr;
                    // Only this one row is rebound, which redraws its highlight in view-all mode.
                    notifyItemRangeChanged(checkItemIndex, 1);
                } else {
                    itemSel.checked = !checkAttr;
                    notifyItemRangeChanged(checkItemIndex, 1);
                }
                flag = itemSel.checked;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * 전체 보기 모드로 항목 구성
     * @param items 대상 항목들의 리스트
     */
    public void showViewAll(LinkedHashMap<Integer, DogMarkerTracker> items){

        // Entering view-all turns filter mode off; the map is cleared and refilled in place, so a
        // reference taken from getItems stays the same object.
        inViewAllMode = true;
        inFilterMode = false;

        this.items.clear();

        TrackingController tracking = TrackingController.getInstance(BaseApplication.instance);
        // The current device tracker is added only when the tracking controller has a selected
        // marker, and it is put first so it becomes row 0, stored under key 23 whatever its own id
        // is.
        if(tracking.selectedMarker != null){
            DogMarkerTracker myDevice = tracking.currentDeviceTracker;

            // The stored viewAllMode preference, default false, pre-checks that entry; when it is
            // false the entry's checked flag is left as it was.
            if(pref.getBoolean("viewAllMode", false)){
                myDevice.checked = true;
            }

            // 리스트에 추가함
            this.items.put(23, myDevice);
        }

        for(int markChild: items.keySet()){

            // Besides the constructor's rules, paused entries are also left out here.
            DogMarkerTracker markerDevice = items.get(markChild);

            // 무효한 위치이거나 자신일때 요소 추가를 진행하지 않는다
            if(markerDevice.moveCount == 0 || markerDevice.markerMode == 1 || markerDevice.isPaused){
                continue;
            }

            this.items.put(markChild, markerDevice);
        }

        // Broadcasts the new row count in the dataSize extra; no notify call is made here, so
        // refreshing the rows is up to the caller.
        Intent intent = new Intent("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE");
        intent.putExtra("dataSize", this.items.size());
        this.context.sendBroadcast(intent);

    }

    /**
     * View All 와 필터 해제시 전체 리스트 업데이트
     * @param allItems 전체 항목이 들어있는 리스트
     */
    public void updateItems(LinkedHashMap<Integer, DogMarkerTracker> allItems){
        // Works only in the normal list, so while view-all or filter mode is on the call changes
        // nothing. Unlike the constructor it keeps entries with moveCount 0 and drops only
        // markerMode 1.
        if(!inFilterMode && !inViewAllMode){
            this.items.clear();

            for(int markChild: allItems.keySet()){
                DogMarkerTracker markerDevice = allItems.get(markChild);

                if(markerDevice.markerMode == 1){
                    continue;
                }

                this.items.put(markChild, markerDevice);
            }
        }
    }

    /**
     * 실제 선택 이벤트 처리
     * @param vKey 선택된 사용자의 키값
     */
    public void selectItem(int vKey){
        try {
            // The previous row is cleared first, using the old selectedPosition, and only when
            // that position is still inside the list; on a fresh adapter that is row 0.
            if ((this.items != null) && (this.selectedPosition >= 0) && (this.selectedPosition < this.items.size())) {
                this.items.get(this.items.keySet().toArray()[this.selectedPosition]).wasSelected = false;
                // Selection is held both in wasSelected, which drives the row highlight, and in
                // the tracker's setSelected state, after which refreshMarkerView is called on the
                // tracker.
                this.items.get(this.items.keySet().toArray()[this.selectedPosition]).setSelected(false);

                this.items.get(this.items.keySet().toArray()[this.selectedPosition]).refreshMarkerView();

                notifyItemChanged(this.selectedPosition);
            }
            this.selectedId = vKey;
            // The new position is read after indexOfKey, which may re-sort in view-all or filter
            // mode, so it matches the current order; a key not in the map makes the lookups below
            // throw, which is caught and printed after selectedId and selectedPosition have
            // already changed.
            selectedPosition = indexOfKey(vKey);
            this.items.get(this.selectedId).wasSelected = true;
            this.items.get(this.selectedId).setSelected(true);

            this.items.get(this.selectedId).refreshMarkerView();

            notifyItemChanged(this.selectedPosition);

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 선택여부에 따라 항목 선택시 색상 처리
     * @param viewHolder 뷰홀더
     * @param selected 선택 여부
     */
    public void setRowBackground(Context context, ItemViewHolder viewHolder, boolean selected){
        // Selected rows get the ayoung_color1 resource color and others plain white; both branches
        // set a color, so a recycled row never keeps an old highlight.
        if(selected){
            Object lock = ThemeColors.lock;
            viewHolder.container.setBackgroundColor(context.getColor(R.color.ayoung_color1));
        }else{
            viewHolder.container.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Chooses which of deviceImg and statusImg is visible for the tracker's markerMode. For modes
     * 2 to 12 the checks run offline, then empty battery, then stale, then the motion animation,
     * so an offline tracker shows the disconnect icon even with an empty battery. Mode 1 checks
     * only the battery and also toggles textView; mode 2 never draws into statusImg.
     */
    public final void setStatusIcons(ImageView deviceImg, ImageView statusImg, TextView textView, DogMarkerTracker markerDevice){
        switch(markerDevice.markerMode){
            case 1:
                // 배터리 없음 아이콘
                if(markerDevice.isBatteryEmpty){
                    // The drawable is cleared before the resource is set; each warning branch
                    // below does the same.
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    statusImg.setVisibility(View.GONE);
                }else {
                    deviceImg.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.VISIBLE);
                }

                break;

            case 2:
                if(markerDevice.isOffline){ // 무전기 미연결 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_hunter_dis);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isBatteryEmpty){ // 배터리 없음 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else{
                    deviceImg.setVisibility(View.GONE);
                    statusImg.setVisibility(View.VISIBLE);
                }

                break;

            case 3:
            case 7:
            case 11:
                // For modes 3 to 12 the battery icon is shown only when the location mode and
                // valid flag are both 0; with any other location state the tracker falls through
                // to the stale and animation checks.
                if(markerDevice.isOffline){ // 접속끊김 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_rf_dis);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isBatteryEmpty
                        && (markerDevice.currentLocation.mode == 0) && (markerDevice.currentLocation.valid == 0)){ // 배터리 없음 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isStale){ // 위성을 찾지 못함
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_gps_dis1);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else{
                    deviceImg.setVisibility(View.GONE);
                    statusImg.setVisibility(View.VISIBLE);
                    // Modes 3, 4, 7, 8, 11 and 12 use setRunAnimation, while 5, 6, 9 and 10 use
                    // setAlternateRunAnimation.
                    setRunAnimation(statusImg, markerDevice.currentLocation.mode, markerDevice.currentLocation.valid);
                }

                break;

            case 4:
            case 8:
            case 12:
                if(markerDevice.isOffline){ // 접속끊김 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_rf_dis);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isBatteryEmpty
                        && (markerDevice.currentLocation.mode == 0) && (markerDevice.currentLocation.valid == 0)){ // 배터리 없음 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isStale){ // 위성을 찾지 못함
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_gps_dis1);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else{
                    deviceImg.setVisibility(View.GONE);
                    statusImg.setVisibility(View.VISIBLE);
                    setRunAnimation(statusImg, markerDevice.currentLocation.mode, markerDevice.currentLocation.valid);
                }

                break;

            case 5:
            case 9:
                if(markerDevice.isOffline){ // 접속끊김 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_rf_dis);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isBatteryEmpty
                        && (markerDevice.currentLocation.mode == 0) && (markerDevice.currentLocation.valid == 0)){ // 배터리 없음 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isStale){ // 위성을 찾지 못함
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_gps_dis1);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else{
                    deviceImg.setVisibility(View.GONE);
                    statusImg.setVisibility(View.VISIBLE);
                    setAlternateRunAnimation(statusImg, markerDevice.currentLocation.mode, markerDevice.currentLocation.valid);
                }

                break;

            case 6:
            case 10:
                if(markerDevice.isOffline){ // 접속끊김 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_rf_dis);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isBatteryEmpty
                        && (markerDevice.currentLocation.mode == 0) && (markerDevice.currentLocation.valid == 0)){ // 배터리 없음 아이콘
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_battery_empty);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else if(markerDevice.isStale){ // 위성을 찾지 못함
                    deviceImg.setImageDrawable(null);
                    deviceImg.setImageResource(R.drawable.device_gps_dis1);
                    deviceImg.setVisibility(View.VISIBLE);
                    statusImg.setVisibility(View.GONE);
                }else{
                    deviceImg.setVisibility(View.GONE);
                    statusImg.setVisibility(View.VISIBLE);
                    setAlternateRunAnimation(statusImg, markerDevice.currentLocation.mode, markerDevice.currentLocation.valid);
                }

                break;

            // 스티커 아이콘 처리용
            case 23:
                deviceImg.setVisibility(View.GONE);
                statusImg.setVisibility(View.VISIBLE);

                // The selected marker's tag must be an Integer for this cast; tags 1 to 7 pick a
                // sticker or history icon, and any other tag, a null tag or a null marker leaves
                // statusImg's background unchanged.
                Marker marker = TrackingController.getInstance(BaseApplication.instance).selectedMarker;
                if(marker != null && marker.getTag() != null) {
                    // 스티커 종류에 따른 아이콘을 적용한다
                    switch ((Integer) marker.getTag()) {
                        case 1:
                            statusImg.setBackgroundResource(R.drawable.sticker_on_car);
                            break;
                        case 2:
                            statusImg.setBackgroundResource(R.drawable.sticker_on_tree);
                            break;
                        case 3:
                            statusImg.setBackgroundResource(R.drawable.sticker_on_dog);
                            break;
                        case 4:
                            statusImg.setBackgroundResource(R.drawable.sticker_on_star);
                            break;
                        case 5:
                            statusImg.setBackgroundResource(R.drawable.sticker_on_memo);
                            break;
                        case 6:
                            statusImg.setBackgroundResource(R.drawable.history_start_on);
                            break;
                        case 7:
                            statusImg.setBackgroundResource(R.drawable.history_end_on);
                            break;
                        default:
                            break;
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Sets the status icon background from the location mode 0 to 3 and the valid flag, where 1
     * picks the bark variant. The background is cleared first, so a mode outside 0 to 3 leaves it
     * empty rather than showing the previous row's icon. The casts below expect those resources to
     * be animation lists.
     */
    public final void setRunAnimation(ImageView imageView, int currentMode, int currentValid){
        imageView.setBackground(null);

        switch(currentMode){
            case 0:    // STOP
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark);
                    AnimationDrawable bark = (AnimationDrawable) imageView.getBackground();
                    if(bark != null){
                        bark.start();
                    }
                }else{
                    imageView.setBackgroundResource(R.drawable.non_resting);
                }

                break;

            case 1:    // RUN
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_run);
                }else{
                    imageView.setBackgroundResource(R.drawable.ani_run);
                }

                // The run drawable is started whichever valid flag chose it.
                AnimationDrawable aniRun = (AnimationDrawable) imageView.getBackground();
                if(aniRun != null){
                    aniRun.start();
                }

                break;

            case 2:    // POINT
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_pointing);
                }else {
                    imageView.setBackgroundResource(R.drawable.non_pointing);
                }

                break;

            case 3:    // TREE
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_treed);

                    AnimationDrawable aniBurk = (AnimationDrawable) imageView.getBackground();
                    if(aniBurk != null){
                        aniBurk.start();
                    }
                }else {
                    imageView.setBackgroundResource(R.drawable.non_treeding);
                }
                break;

        }
    }

    /**
     * Mirrors setRunAnimation with the _t drawable set, used for markerMode 5, 6, 9 and 10.
     */
    public final void setAlternateRunAnimation(ImageView imageView, int currentMode, int currentValid){
        imageView.setBackground(null);

        switch(currentMode){
            case 0:    // STOP
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_t);
                    AnimationDrawable bark = (AnimationDrawable) imageView.getBackground();
                    if(bark != null){
                        bark.start();
                    }
                }else{
                    imageView.setBackgroundResource(R.drawable.t_non_resting);
                }

                break;

            case 1:    // RUN
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_run_t);
                }else{
                    imageView.setBackgroundResource(R.drawable.ani_run_t);
                }

                AnimationDrawable aniRun = (AnimationDrawable) imageView.getBackground();
                if(aniRun != null){
                    aniRun.start();
                }

                break;

            case 2:    // POINT
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_pointing_t);
                }else {
                    imageView.setBackgroundResource(R.drawable.t_non_pointing);
                }

                break;

            case 3:    // TREE
                if(currentValid == 1){
                    imageView.setBackgroundResource(R.drawable.ani_bark_treed_t);

                    AnimationDrawable aniBurk = (AnimationDrawable) imageView.getBackground();
                    if(aniBurk != null){
                        aniBurk.start();
                    }
                }else {
                    imageView.setBackgroundResource(R.drawable.t_non_treeding);
                }

                break;

        }
    }

    /**
     * Keeps entries with moveCount not 0, markerMode 3, 7, 9 or 11 and not paused, rebuilding
     * items in place and broadcasting the count as showViewAll does; a moving tracker with mode 4
     * is dropped, one with mode 9 kept unless paused.
     */
    public void showFiltered(LinkedHashMap<Integer, DogMarkerTracker> items){

        inViewAllMode = false;
        inFilterMode = true;

        this.items.clear();

        for(int markChild: items.keySet()){
            DogMarkerTracker markerDevice = items.get(markChild);

            if(markerDevice.moveCount == 0) {
                continue;
            }

            // continue inside the switch moves on to the next map entry, so only the four listed
            // modes reach the pause check.
            switch (markerDevice.markerMode){
                case 3:
                case 7:
                case 9:
                case 11:
                    break;
                default:
                    continue;
            }

            if(markerDevice.isPaused){
                continue;
            }

            this.items.put(markChild, markerDevice);
        }

        Intent intent = new Intent("com.zenvera.btle.action.DOG_CURRENT_LIST_SIZE_UPDATE");
        intent.putExtra("dataSize", this.items.size());
        this.context.sendBroadcast(intent);
    }

    /**
     * Returns a new LinkedHashMap ordered by RouteEntryComparator with sortAscending, leaving the
     * input unchanged, with both maps holding the same tracker objects. The entries go through a
     * list because a map cannot be sorted in place, and are put back into a LinkedHashMap so the
     * sorted order becomes the iteration order.
     */
    public LinkedHashMap<Integer, DogMarkerTracker> sortedCopy(LinkedHashMap<Integer, DogMarkerTracker> unsortedMap) {
        List<Map.Entry<Integer, DogMarkerTracker>> list =
                new LinkedList<>(unsortedMap.entrySet());

        Collections.sort(list, new RouteEntryComparator(sortAscending));

        LinkedHashMap<Integer, DogMarkerTracker> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, DogMarkerTracker> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * Re-sorts and refreshes every row whenever sortPending is true; the flag is not cleared here,
     * so each call repeats the sort until it is set false.
     */
    public void resortIfNeeded() {

        if (sortPending) {
            items = sortedCopy(items);
            notifyDataSetChanged();
        }

    }

}
