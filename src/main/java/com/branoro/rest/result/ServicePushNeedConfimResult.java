/*
 * Extends BaseResult with a ServicePushNeedConfim content that bundles a list of
 * ServiceContentResult items with resultSize, oldLastId and isNewPhone. Both classes are
 * Serializable. A JSON sample and a main method let the parsing be tried with Gson and printed.
 * The sample shows the wire shape: an envelope with result, msgCode, erorrCode and content, where
 * content holds a result array, oldLastId, isNewPhone and resultSize.
 */
package com.branoro.rest.result;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class ServicePushNeedConfimResult extends BaseResult implements Serializable {

	private ServicePushNeedConfim content;



	public ServicePushNeedConfim getContent() {
		return content;
	}

	public void setContent(ServicePushNeedConfim content) {
		this.content = content;
	}

	/**
	 * Must stay Serializable: the outer class is Serializable and holds this as a non-transient
	 * field, so a non-serializable type here would make Java serialization throw
	 * NotSerializableException whenever content is set.
	 */
	public static class ServicePushNeedConfim implements Serializable {
		/**
		 * In the sample, each element has a type and a result; the result is a single object for
		 * type "news" and an array for type "mult".
		 */
		private ArrayList<ServiceContentResult> result;
		/**
		 * Taken as given rather than derived from result.size(); in the sample both are 2.
		 */
		private int resultSize;
		private int oldLastId;
		/**
		 * Gson matches JSON keys to field names, so the key "isNewPhone" fills this field even
		 * though its accessors are named isNewPhone and setNewPhone.
		 */
		private boolean isNewPhone;

		public ArrayList<ServiceContentResult> getResult() {
			return result;
		}

		public void setResult(ArrayList<ServiceContentResult> result) {
			this.result = result;
		}

		public int getOldLastId() {
			return oldLastId;
		}

		public void setOldLastId(int oldLastId) {
			this.oldLastId = oldLastId;
		}

		public int getResultSize() {
			return resultSize;
		}

		public void setResultSize(int resultSize) {
			this.resultSize = resultSize;
		}

		public boolean isNewPhone() {
			return isNewPhone;
		}

		/**
		 * The parameter is named newPhone, so the assignment needs no "this." to reach the field.
		 */
		public void setNewPhone(boolean newPhone) {
			isNewPhone = newPhone;
		}
	}


	/**
	 * Sample payload read by main below. Its envelope keys are spelled exactly as the parser must
	 * see them, erorrCode included, and its content.result array holds two entries, matching
	 * resultSize 2.
	 */
	static String testS =  "{\n" +
			"\"result\": true,\n" +
			"\"msgCode\": \"success!\",\n" +
			"\"erorrCode\": \"200\",\n" +
			"\"content\": {\n" +
			"\"result\": [\n" +
			"{\n" +
			"\"result\": {\n" +
			"\"id\": 955,\n" +
			"\"title\": \"汶川地震新闻人物今何在 有人已沦为阶下囚\",\n" +
			"\"intro\": \"2008年汶川大地震已经过去8年了，但历史的记忆并没有褪色\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/2F/ChAaY1cynCGADAAUAAwhIybJlmg200.jpg\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/2F/ChAaYlcynCGAHzd1AAWIoLeSJXg001.jpg\",\n" +
			"\"jumpUrl\": \"http://news.sina.com.cn/c/nd/2016-05-11/doc-ifxryhhi8660720.shtml\",\n" +
			"\"createTime\": \"2016-05-16 14:26:34\",\n" +
			"\"shareRange\": 2\n" +
			"},\n" +
			"\"type\": \"news\"\n" +
			"},\n" +
			"{\n" +
			"\"result\": [\n" +
			"{\n" +
			"\"id\": 931,\n" +
			"\"title\": \"一木：最好的时光\",\n" +
			"\"intro\": \"二十五年的“公司报”像一本永远翻不尽的书，有许多想要铭记的时刻\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/2E/ChAaY1csJ9aAVhqIAAGnFxZwxV0295.jpg\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/2E/ChAaYlcsJ9aANr_UAAB19MkWNIY790.jpg\",\n" +
			"\"jumpUrl\": \"http://files.example/servicenopages-test/portalGroup/index.html#/articleDetail?id=146\",\n" +
			"\"createTime\": \"2016-05-06 13:12:59\",\n" +
			"\"shareRange\": 2\n" +
			"},\n" +
			"{\n" +
			"\"id\": 932,\n" +
			"\"title\": \"测试\",\n" +
			"\"intro\": \"哈哈哈哈哈哈哈哈和哈哈哈哈哈哈哈哈哈哈哈哈和\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/21/ChAaY1cO7DKAd1IKAAB5bjDHymE024.jpg\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/22/ChAaYlcO7DOAEScfAAAiZnkTv6k880.jpg\",\n" +
			"\"jumpUrl\": \"mc_widget_identifier=com.branoro.msd.taskManagerNew\",\n" +
			"\"createTime\": \"2016-05-09 14:53:16\",\n" +
			"\"shareRange\": 2\n" +
			"},\n" +
			"{\n" +
			"\"id\": 955,\n" +
			"\"title\": \"汶川地震新闻人物今何在 有人已沦为阶下囚\",\n" +
			"\"intro\": \"2008年汶川大地震已经过去8年了，但历史的记忆并没有褪色\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/2F/ChAaY1cynCGADAAUAAwhIybJlmg200.jpg\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/2F/ChAaYlcynCGAHzd1AAWIoLeSJXg001.jpg\",\n" +
			"\"jumpUrl\": \"http://news.sina.com.cn/c/nd/2016-05-11/doc-ifxryhhi8660720.shtml\",\n" +
			"\"createTime\": \"2016-05-16 14:26:34\",\n" +
			"\"shareRange\": 2\n" +
			"},\n" +
			"{\n" +
			"\"id\": 930,\n" +
			"\"title\": \"母亲节快乐乐乐乐\",\n" +
			"\"intro\": \"母亲节快乐乐乐乐6666\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/22/ChAaY1cPUcSARgZbAAAUpzI0GJY763.png\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/22/ChAaYlcPUcSAUkUYAAAPhtGFkiI176.png\",\n" +
			"\"jumpUrl\": \"http://files.example/servicenopages-test/portalGroup/index.html#/articleDetail?id=145\",\n" +
			"\"createTime\": \"2016-05-05 23:22:03\",\n" +
			"\"shareRange\": 2\n" +
			"},\n" +
			"{\n" +
			"\"id\": 928,\n" +
			"\"title\": \"加入我们\",\n" +
			"\"intro\": \"加入我们加入我们加入我们加入我们加入我们加入我们加入我们\",\n" +
			"\"thumb_s\": \"http://files.example/group1/M00/00/2A/ChAaY1cpUJCAbPhVAAH5QsBY4K0079.jpg\",\n" +
			"\"thumb_b\": \"http://files.example/group1/M00/00/2A/ChAaYlcpUJKAeRftAACygkkMCG4153.jpg\",\n" +
			"\"jumpUrl\": \"http://files.example/servicenopages-test/portalGroup/index.html#/articleDetail?id=135\",\n" +
			"\"createTime\": \"2016-05-04 09:30:09\",\n" +
			"\"shareRange\": 2\n" +
			"}\n" +
			"],\n" +
			"\"type\": \"mult\"\n" +
			"}\n" +
			"],\n" +
			"\"oldLastId\": 2541,\n" +
			"\"isNewPhone\": false,\n" +
			"\"resultSize\": 2\n" +
			"}\n" +
			"}";

	/**
	 * Parses testS with a fresh Gson and prints whatever toString yields for the parsed object;
	 * malformed JSON would make fromJson throw JsonSyntaxException.
	 */
	public static void main(String[] args){

		Gson gson = new Gson();
		// Gson fills the nested content and its list through reflection and, by default, skips
		// keys that have no matching field.
		ServicePushNeedConfimResult servicePushNeedConfimResult = gson.fromJson(testS,ServicePushNeedConfimResult.class);
		System.out.println(servicePushNeedConfimResult.toString());
	}
}
