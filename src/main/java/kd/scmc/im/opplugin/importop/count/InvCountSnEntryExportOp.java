/*
 * Adds the current epoch milliseconds to the end of an exported entry's file name, so that
 * repeated exports get different names.
 */
package kd.scmc.im.opplugin.importop.count;

import java.util.Calendar;

import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * @Description 盘点序列号分录引出插件，引出文件名追加当前毫秒数
 */
public class InvCountSnEntryExportOp implements IExportEntryPlugin {
	 
	 @Override
	 public void afterExportEntry(AfterExportEntryEvent args) {
		 IExportEntryPlugin.super.afterExportEntry(args);
		// 获取日历
		 Calendar calendar = Calendar.getInstance();
		 // 获取当前毫秒数
		 long mills = calendar.getTimeInMillis();
		// 拼接当前的毫秒数
		 args.setFileName(args.getFileName() + mills);
	 }
 
 }
