/*
 * Runs SQL against a caller-supplied SQLiteDatabase for five cache tables: upload entries keyed by
 * file path, model rows, module-instruction rows, device uuid/ssid pairs, and event records
 * grouped by report type. Each query method walks a Cursor into a fresh list, closes the cursor in
 * finally and swallows read errors, so a failure returns the rows read so far rather than an
 * exception. No table is created here, so the schema must already exist on the database passed in.
 * StatisticCloseDB closes that same database object, not a copy.
 */
package com.zentalia.statisticslibrary.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.LocalEventData;
import com.zentalia.statisticslibrary.bean.UploadLogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsDBHelper {
	/**
	 * Owned by the caller and used directly by every method, so it must be open whenever one of
	 * them runs.
	 */
	SQLiteDatabase db ;
	public StatisticsDBHelper(SQLiteDatabase db) {
		this.db = db;
	}

	/**关闭DB*/
	public void StatisticCloseDB(){
		if(db!=null){
			db.close();			
		}
	}


    /**添加biz uri日志缓存*/
    public void addUploadData(UploadLogData uploadLogData){
        // Deduplicates on upload_file_path only: a second entry with the same path but different
        // params is dropped, not merged. If the existence check throws, it reports false and the
        // insert goes ahead.
        if(!hasHistoryItem(uploadLogData)){
            String sql = "insert into tb_uploadnew(upload_file_path,upload_params)values(?,?)";
            db.execSQL(sql,new Object[]{uploadLogData.getUpload_file_path(),uploadLogData.getUpload_params()});
        }
    }
       
    
	/**查询所有biz uri日志缓存*/
	public List<UploadLogData> queryAllUploadData(){
		List<UploadLogData> UploadLogDatas = new ArrayList<UploadLogData>();
		String sql = "select * from tb_uploadnew ";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				UploadLogData itemData = new UploadLogData();
                // getColumnIndex returns -1 for an unknown column, which makes getString throw;
                // the empty catch then ends the loop early with a partial list.
                itemData.setUpload_file_path(cursor.getString(cursor.getColumnIndex("upload_file_path")));                itemData.setUpload_params(cursor.getString(cursor.getColumnIndex("upload_params")));
				UploadLogDatas.add(itemData);
			}
		}catch (Exception e){
			
		}finally{
			cursor.close();
		}
		return UploadLogDatas;
	}	
	
	/**是否存在*/
	public boolean hasHistoryItem(UploadLogData uploadLogData){
		boolean isExsit = true;
		// The path is bound as a selection argument, and any count of one or more matching ids
		// counts as present.
		Cursor cursor = db.rawQuery("select id from tb_uploadnew where upload_file_path=?", new String[]{uploadLogData.getUpload_file_path()});
        try{
			int count = cursor.getCount();
			if(count==0){
				isExsit = false;
			}
        }catch(Exception e){
        	isExsit = false;
        }
        finally {
        	cursor.close();
		}
		return isExsit;
		
	}
	
	
	/**根据upload_file_path删除一条上传日志*/
	public void removeUploadData(String upload_file_path){
		String sql = "delete from tb_uploadnew where upload_file_path=?";
		// Removes every row with that path; after addUploadData's check there is normally at most
		// one.
		db.execSQL(sql,new Object[]{upload_file_path});
	}
	
	/**添加biz model上传缓存*/
	public void addUploadModel(BLEConnectModel uploadLogData){
		String sql = "insert into tb_model(module,level,payload)values(?,?,?)";
		// Unlike addUploadData there is no duplicate check, so each call adds a row, even an
		// identical one.
		db.execSQL(sql,new Object[]{uploadLogData.getModule(),uploadLogData.getLevel(),uploadLogData.getPayload()});
	}
	
	/**查询所有biz model日志缓存*/
	public List<BLEConnectModel> queryAllModelData(){
		List<BLEConnectModel> slabmodel = new ArrayList<BLEConnectModel>();
		String sql = "select * from tb_model";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				BLEConnectModel itemData = new BLEConnectModel();
				itemData.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				itemData.setModule(cursor.getString(cursor.getColumnIndex("module")));
				itemData.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
				slabmodel.add(itemData);
			}
		}catch (Exception e){
			
		}finally{
			cursor.close();
		}
		return slabmodel;
	}
	
	/**删除biz model缓存*/
	public void removeUploadModel(){
		String sql = "delete from tb_model";
		// Clears the whole table with no condition.
		db.execSQL(sql);
	}
	

	/**查询当前model缓存级别*/
	public List<String> queryAllModelLevel(){
		List<String> slabmodellevel = new ArrayList<String>();
		String sql = "select * from tb_model";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				// Only the level column is read, one entry per row in cursor order, with
				// duplicates kept.
				String modelLevel = cursor.getString(cursor.getColumnIndex("level"));
				slabmodellevel.add(modelLevel);
			}
		}catch (Exception e){
			
		}finally{
			cursor.close();
		}
		return slabmodellevel;
	}

	/**添加设备缓存信息*/
	public void addDeviceCache(Map<String,Object> cacheDeviceInfo){
		// Acts as an upsert keyed on uuid: an existing uuid leads to the update, a new one to the
		// insert.
		if (hasDeviceCacheItem(cacheDeviceInfo)) {
			updateDeviceCache(cacheDeviceInfo);
		}else {
			String sql = "insert into tb_device_info(uuid,ssid)values(?,?)";
			db.execSQL(sql,new Object[]{cacheDeviceInfo.get("uuid"),cacheDeviceInfo.get("ssid")});
		}
	}
	/**是否存在deviceCache*/
	public boolean hasDeviceCacheItem(Map<String,Object> cacheDeviceInfo){
		boolean isExsit = true;
		// A map without a "uuid" entry makes toString throw NullPointerException here, before the
		// try block, so that exception reaches the caller.
		Cursor cursor = db.rawQuery("select id from tb_device_info where uuid=?", new String[]{cacheDeviceInfo.get("uuid").toString()});
		try{
			int count = cursor.getCount();
			if(count==0){
				isExsit = false;
			}
		}catch(Exception e){
			isExsit = false;
		}
		finally {
			cursor.close();
		}
		return isExsit;
	}

	/**更新deviceCache*/
	public void updateDeviceCache(Map<String,Object> cacheDeviceInfo){
		String sql = "update tb_device_info set uuid=?,ssid=?";
		db.execSQL(sql,new Object[]{cacheDeviceInfo.get("uuid"),cacheDeviceInfo.get("ssid")});
	}
	
	/**查询deviceCache*/
	public List<Map<String,Object>> queryAllDeviceCache(){
		List<Map<String,Object>> slabmodellevel = new ArrayList<>();
		String sql = "select * from tb_device_info";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				Map<String,Object> deviceInfoMap = new HashMap<>();
				// Both columns are read with getString, so each map holds String values, or null
				// where the column is null.
				deviceInfoMap.put("uuid",cursor.getString(cursor.getColumnIndex("uuid")));
				deviceInfoMap.put("ssid",cursor.getString(cursor.getColumnIndex("ssid")));
				slabmodellevel.add(deviceInfoMap);
			}
		}catch (Exception e){

		}finally{
			cursor.close();
		}
		return slabmodellevel;
	}

	/**删除deviceCache*/
	public void removeDeviceCache(){
		String sql = "delete from tb_device_info";
		db.execSQL(sql);
	}
	/**按uuid删除deviceCache*/
	public void updateDeviceCacheByUuid(String currentDeviceUuid){
		String sql = "delete from tb_device_info where uuid=?";
		// Deletes every row whose uuid matches the argument; rows for other uuids stay.
		db.execSQL(sql,new Object[]{currentDeviceUuid});
	}
	/**添加本地事件数据*/
	public void addLocalEventData(LocalEventData uploadLogData){
		String sql = "insert into tb_statistics(report_content,report_date,report_type)values(?,?,?)";
		// Rows are tagged with report_type so queryAllLocalEventData and
		// clearLocalEventByreportType can select or drop one type at a time.
		db.execSQL(sql,new Object[]{uploadLogData.getReport_content(),uploadLogData.getReport_date(),uploadLogData.getReport_type()});
	}
	/**查询最后添加的一条model，返回其module*/
	public String queryLastModule() {
		String modelLevel = "";
		// Ordering by id descending with limit 0,1 yields at most one row; on an empty table the
		// loop never runs and the empty string is returned.
		String sql = "select * from tb_model  order by id desc limit 0,1";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				modelLevel = cursor.getString(cursor.getColumnIndex("module"));

			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return modelLevel;
	}
	/**查询最后添加的一条模块指令，返回其module*/
	public String queryDirectLastModule() {
		String modelLevel = "";
		// Same lookup as queryLastModule, but against the module-instruction table.
		String sql = "select * from tb_model_direct  order by id desc limit 0,1";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				modelLevel = cursor.getString(cursor.getColumnIndex("module"));
			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return modelLevel;
	}
	/**查询当前本地log信息，按类型查询*/
	public List<LocalEventData> queryAllLocalEventData(String event_type) {
		List<LocalEventData> slabmodellevel = new ArrayList<>();
		String sql = "select * from tb_statistics where report_type=?";
		// Only rows whose report_type equals the argument come back; an unmatched type gives an
		// empty list.
		Cursor cursor = db.rawQuery(sql,new String[]{event_type});
		try {
			while (cursor.moveToNext()) {
				LocalEventData itemData = new LocalEventData();
				itemData.setReport_content(cursor.getString(cursor.getColumnIndex("report_content")));
				itemData.setReport_date(cursor.getString(cursor.getColumnIndex("report_date")));
				itemData.setReport_type(cursor.getString(cursor.getColumnIndex("report_type")));
				slabmodellevel.add(itemData);
			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return slabmodellevel;
	}
	/**查询当前本地log信息，按类型删除*/
	public void clearLocalEventByreportType(String report_type) {
		String sql = "delete from tb_statistics where report_type=?";
		db.execSQL(sql,new Object[]{report_type});
	}
	/**按report_date删除对应条目*/
	public void  removeLocalEventData(String report_date) {
		String sql = "delete from tb_statistics where report_date=?";
		// Every row sharing this report_date string is removed, so two events with identical dates
		// are deleted together.
		db.execSQL(sql,new Object[]{report_date});
	}

	/*------------------------------------------对模块指令支持--------------------------------------------------*/
	/**添加模块指令缓存*/
	public void addDirectModel(ActionMoudleBean itemData){
		String sql = "insert into tb_model_direct(module,level,payload)values(?,?,?)";
		// Mirrors addUploadModel for the module-instruction table, also without a duplicate check.
		db.execSQL(sql,new Object[]{itemData.getModule(),itemData.getLevel(),itemData.getPayload()});
	}
	/**查询当前模块指令缓存级别*/
	public List<String> queryAllDirectModelLevel(){
		List<String> slabmodellevel = new ArrayList<String>();
		String sql = "select * from tb_model_direct";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				String modelLevel = cursor.getString(cursor.getColumnIndex("level"));
				slabmodellevel.add(modelLevel);
			}
		}catch (Exception e){

		}finally{
			cursor.close();
		}
		return slabmodellevel;
	}

	/**查询所有模块指令缓存*/
	public List<ActionMoudleBean> queryAllDirectModelData(){
		List<ActionMoudleBean> slabmodel = new ArrayList<ActionMoudleBean>();
		String sql = "select * from tb_model_direct";
		Cursor cursor = db.rawQuery(sql,null);
		try{
			while(cursor.moveToNext()){
				ActionMoudleBean itemData = new ActionMoudleBean();
				itemData.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				itemData.setModule(cursor.getString(cursor.getColumnIndex("module")));
				itemData.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
				slabmodel.add(itemData);
			}
		}catch (Exception e){

		}finally{
			cursor.close();
		}
		return slabmodel;
	}
	/**删除模块指令缓存*/
	public void removeDirectModel(){
		String sql = "delete from tb_model_direct";
		// Clears every module-instruction row with no condition.
		db.execSQL(sql);
	}
}
