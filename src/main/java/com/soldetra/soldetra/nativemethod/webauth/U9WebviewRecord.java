package com.soldetra.soldetra.nativemethod.webauth;

import android.text.TextUtils;

import com.soldetra.soldetra.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Records the login forms a user submits on a portal and gives back the scripts that read,
 * hook, fill and submit them. The scripts call the page's JavaScript bridge, whose name is passed
 * in. A record file holds one SSID: its submitted forms and the SMS stages seen on its pages.
 */
public class U9WebviewRecord {

	// Shared functions of every script: the login form, its field names ("feature"), its values,
	// filling and submitting it, and the phone and SMS-code inputs of SMS portals.
	private static final String FUNCTIONS = ""
			+ "function u9form(){var fs=document.forms,best=null,i;"
			+ "for(i=0;i<fs.length;i++){if(fs[i].querySelector('input[type=password]'))return fs[i];"
			+ "if(!best&&u9fields(fs[i]).length>0)best=fs[i];}return best;}"
			+ "function u9fields(f){var r=[],i,e;for(i=0;i<f.elements.length;i++){e=f.elements[i];"
			+ "if(e.name&&e.tagName!='BUTTON'&&e.tagName!='FIELDSET'&&!/^(hidden|submit|button|reset|image|file)$/.test(e.type))r.push(e);}return r;}"
			+ "function u9feature(f){var r=[],a=u9fields(f),i;for(i=0;i<a.length;i++){if(r.indexOf(a[i].name)<0)r.push(a[i].name);}return r.join(',');}"
			+ "function u9data(f){var d={},a=u9fields(f),i,e;for(i=0;i<a.length;i++){e=a[i];"
			+ "if((e.type=='checkbox'||e.type=='radio')&&!e.checked)continue;d[e.name]=e.value;}return JSON.stringify(d);}"
			+ "function u9set(e,v){e.value=v;var ev=document.createEvent('HTMLEvents');ev.initEvent('input',true,true);e.dispatchEvent(ev);"
			+ "ev=document.createEvent('HTMLEvents');ev.initEvent('change',true,true);e.dispatchEvent(ev);}"
			+ "function u9fill(f,d){var a=u9fields(f),i,e;for(i=0;i<a.length;i++){e=a[i];if(!d.hasOwnProperty(e.name))continue;"
			+ "if(e.type=='checkbox'||e.type=='radio')e.checked=(e.value==d[e.name]);else u9set(e,d[e.name]);}}"
			+ "function u9buttons(f){return f.querySelectorAll('input[type=submit],input[type=image],button[type=submit],button:not([type])');}"
			+ "function u9submit(f){var b=u9buttons(f);if(b.length>0)b[0].click();else f.submit();}"
			+ "function u9like(e,re){return re.test((e.name||'')+' '+(e.id||'')+' '+(e.placeholder||''));}"
			+ "function u9phone(f){var a=u9fields(f),i;for(i=0;i<a.length;i++){if(a[i].type=='tel'||u9like(a[i],/phone|mobile|\\u624b\\u673a/i))return a[i];}return null;}"
			+ "function u9code(f){var a=u9fields(f),i;for(i=0;i<a.length;i++){if(a[i].type!='tel'&&u9like(a[i],/sms|code|yzm|verif|\\u9a8c\\u8bc1\\u7801/i))return a[i];}return null;}"
			+ "function u9stage(f){if(!f||f.querySelector('input[type=password]'))return 0;var p=u9phone(f),c=u9code(f);"
			+ "if(c&&(!p||p.value))return 2;return p?1:0;}"
			+ "function u9send(){var a=document.querySelectorAll('button,input[type=button],a'),i;for(i=0;i<a.length;i++){"
			+ "if(/\\u9a8c\\u8bc1\\u7801|\\u83b7\\u53d6|\\u53d1\\u9001|send|code/i.test(a[i].innerText||a[i].value||'')){a[i].click();return;}}}";

	private static String script(String body) {
		return "javascript:(function(){" + FUNCTIONS + body + "})()";
	}

	// A quoted JavaScript string; '%' is escaped because loadUrl decodes %xx in javascript: URLs.
	private static String quote(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	public String getHtml(String js) {
		return script(js + ".saveContent(document.documentElement.outerHTML);");
	}

	public String getFeature(String js) {
		return script("var f=u9form();" + js + ".setCurrentPage(location.href,f?u9feature(f):'');");
	}

	public String getType(String js) {
		return script("var f=u9form();" + js + ".handleResult(location.href,f?u9feature(f):'',u9stage(f),f?f.outerHTML:'');");
	}

	public String getInject(String js) {
		return script("function u9record(f){var now=new Date().getTime();if(!f||now-(window.u9time||0)<1000)return;"
				+ "window.u9time=now;" + js + ".recordRedo(u9feature(f),u9data(f));}"
				+ "var fs=document.forms,i,j,b;for(i=0;i<fs.length;i++){if(fs[i].u9hooked)continue;fs[i].u9hooked=true;"
				+ "fs[i].addEventListener('submit',function(){u9record(this);},true);"
				+ "b=u9buttons(fs[i]);for(j=0;j<b.length;j++)b[j].addEventListener('click',function(){u9record(this.form);},true);}");
	}

	public String fillInPhoneAndWaitForSms(String path, String ssid, String firstUrl, String firstData, String phone) {
		return script("var f=u9form(),p=f?u9phone(f):null;if(!p)return;u9set(p," + quote(phone) + ");u9send();");
	}

	public String fillInSmsCodeAndLogin(String path, String ssid, String url, String account, String code) {
		return script("var f=u9form(),c=f?u9code(f):null;if(!c)return;u9set(c," + quote(code) + ");u9submit(f);");
	}

	public synchronized boolean haveRecord(String path, String ssid) {
		JSONObject content = load(path, ssid);
		return content.has("records") || content.has("types");
	}

	public synchronized int clearRecord(String path, String ssid) {
		File file = new File(path);
		return (!file.exists() || file.delete()) ? 0 : -1;
	}

	public synchronized void saveRecord(String path, String ssid, String url, String formData, String postData) {
		try {
			JSONObject content = load(path, ssid);
			JSONArray records = content.optJSONArray("records");
			if (records == null) {
				records = new JSONArray();
				content.put("records", records);
			}
			records.put(new JSONObject().put("url", url).put("formData", formData).put("postData", postData));
			save(path, ssid, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void saveType(String path, String ssid, String firstUrl, String firstData, int stage, String html) {
		saveStage(path, ssid, firstUrl, firstData, stage);
	}

	public void saveSecondType(String path, String ssid, String firstUrl, String firstData, int stage, String html) {
		saveStage(path, ssid, firstUrl, firstData, stage);
	}

	/**
	 * Triples of url, form feature and script for the recorded forms matching firstUrl and
	 * formData (an empty one matches all): primary scripts fill and submit, the others only fill.
	 */
	public synchronized String[] getRedo(String path, String ssid, String firstUrl, String formData, boolean primary) {
		ArrayList<String> result = new ArrayList<String>();
		JSONArray records = load(path, ssid).optJSONArray("records");
		for (int i = 0; records != null && i < records.length(); i++) {
			JSONObject one = records.optJSONObject(i);
			String url = one.optString("url");
			String feature = one.optString("formData");
			if ((!TextUtils.isEmpty(firstUrl) && !stripQuery(firstUrl).equals(stripQuery(url)))
					|| (!TextUtils.isEmpty(formData) && !formData.equals(feature))) {
				continue;
			}
			try {
				String values = new JSONObject(one.optString("postData")).toString().replace("%", "\\u0025");
				result.add(url);
				result.add(feature);
				result.add(script("var f=u9form();if(!f)return;u9fill(f," + values + ");" + (primary ? "u9submit(f);" : "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private synchronized void saveStage(String path, String ssid, String firstUrl, String firstData, int stage) {
		try {
			JSONObject content = load(path, ssid);
			JSONObject types = content.optJSONObject("types");
			if (types == null) {
				types = new JSONObject();
				content.put("types", types);
			}
			types.put(String.valueOf(stage), new JSONObject().put("url", firstUrl).put("formData", firstData));
			save(path, ssid, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject load(String path, String ssid) {
		String text = FileUtils.readTextFile(path);
		if (!TextUtils.isEmpty(text)) {
			try {
				JSONObject content = new JSONObject(text);
				if (TextUtils.equals(ssid, content.optString("ssid"))) {
					return content;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}

	private void save(String path, String ssid, JSONObject content) throws JSONException {
		content.put("ssid", ssid);
		FileUtils.writeTextFile(path, content.toString());
	}

	private String stripQuery(String url) {
		return url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
	}
}
