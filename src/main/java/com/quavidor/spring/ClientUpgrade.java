/*
 * Checks a remote server for a newer app package, a new login image and a list of installable
 * themes. It fetches small XML config files over HTTP and parses them with DOM. The base URL is
 * the system property spring.upgrade.url, or urlWebsite when that property is unset, with a
 * relative file name appended. initVersionCheck stores the apk and image file names in instance
 * fields, which hasNewVersion, hasNewResource, getResourceName, upgradeApp and updateResource then
 * read, so it must run first on the same instance. Every download goes through downloadFile into
 * the login folder on external storage, and installable packages are then handed to the system
 * through an ACTION_VIEW intent.
 */
package com.quavidor.spring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientUpgrade{
	
	/**
	 * Default server base; request URLs are built by appending a relative name, so the base must
	 * end with a slash.
	 */
	public static final String urlWebsite = "http://203.0.113.10/";
	
	//微博客户端配置文件
	public static final String urlVerConfigFile = "Spring_APK_Version_Config.xml";
	/**
	 * Folder under the external storage root; every downloaded apk, theme or image is saved here
	 * under its remote relative name.
	 */
	public static final String LOGIN_PICTURE_PATH = "/spring/login/";
     
	/**
	 * Set only when initVersionCheck finds an apk element for a strictly newer version; null means
	 * there is no upgrade to install.
	 */
	private String apkFileName = null;
	/**
	 * Image name from the last resource element that has an image, kept even when it equals the
	 * local image.
	 */
	private String imageFileName = null;
	
	//微博主题配置文件
	public static final String urlThemeConfigFile = "Spring_Themes.xml";
	/**
	 * Replaced with a new map on each initThemeCheck call, so callers keep the map returned by
	 * earlier calls.
	 */
	private HashMap<String, String> themeMap;
	
	
	/**
	 * Returns true when a newer version with an apk is found or the remote image differs from
	 * localImage. It returns false without any request when the SD card check or folder creation
	 * fails, and false on network I/O errors. XML errors are only logged, and the method then
	 * returns whatever hasNewVer held.
	 */
	public boolean initVersionCheck(String localVer, String localImage){
		boolean hasNewVer = false;
		// Cleared first so results from an earlier check never carry over into hasNewVersion or
		// upgradeApp.
		apkFileName = null;
		imageFileName = null;
		
		//sdcard停用不能升级
		if (!FeatureFunction.checkSDCard()){
			return false;
		}
    	
		//不能创建登陆界面文件存放的目录
		if (!newFolder(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH))
		{
			return false;
		}
		
		// Null inputs become empty strings so the equals calls below cannot throw; an empty
		// localVer counts as all zero in isNewer.
		if (localImage == null)
			localImage = "";
		
		if (localVer == null )
			localVer = "";
		

        	    try {
        	    	
        		    	URL url = new URL (System.getProperty("spring.upgrade.url", urlWebsite) + urlVerConfigFile);	               
        	        	HttpURLConnection	connection = (HttpURLConnection) url.openConnection();
        	        	
        	        	connection.connect();
        	        	int responseCode = connection.getResponseCode();
        	        	
						// Any non-200 response skips parsing, so the method returns false with
						// both fields left null.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							
							 InputStream is =  connection.getInputStream();
							 StringBuffer xmlDoc = new StringBuffer();
							 
						       BufferedReader br = new BufferedReader (new InputStreamReader(is, "UTF-8"));
						       
						       String lineS=null;
						       // readLine drops line breaks, so the document is rebuilt as a
						       // single line before parsing.
						       while ((lineS=br.readLine())!=null) {
						              xmlDoc.append(lineS);
						       }
						       
						       br.close();
						       is.close();
						       connection.disconnect();
							   
						       if(xmlDoc != null && xmlDoc.length()>0)
							   {
								    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
								    try {
								    	// Rejects documents that declare a DOCTYPE, so the fetched
								    	// XML cannot bring in entity declarations; a parser
								    	// without this feature keeps its defaults.
								    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								    } catch (ParserConfigurationException e) {
								    	// parser does not support this feature
								    }
								    
									try {
										
										DocumentBuilder builder = factory.newDocumentBuilder();
										InputStream input = new ByteArrayInputStream(xmlDoc.toString().getBytes());
										Document doc = builder.parse(input);
										
										Element root=doc.getDocumentElement();
										
										NodeList appList = root.getElementsByTagName("application");
										Element myapp = null;
										String newestVer = null;
										
										// Only the first application element whose name attribute
										// matches is used; any later entries are ignored.
										for (int i = 0; i < appList.getLength(); i++) {
											Element app = (Element) appList.item(i);
											String name = app.getAttribute("name");
											if (name.equals("Spring")) {
												newestVer = app.getAttribute("newest");
												myapp = app;
												break;
											}
										}
										
										//存在配置
										if (myapp != null) {
										
											// An equal string is skipped, and isNewer requires a
											// strictly greater number: newest "1.10" over local
											// "1.9" qualifies, while newest "1.2" over local "1.3"
											// is never offered as a downgrade.
											if (!localVer.equals(newestVer) && isNewer(newestVer, localVer))
											{
												NodeList verList = myapp.getElementsByTagName("version");
												for (int i=0; i < verList.getLength(); i++) {
													Element version = (Element)verList.item(i);
													String vernum = version.getAttribute("id");
													
													// The id must match the newest string exactly, and
													// the loop does not break, so a later matching
													// version that has an apk overwrites an earlier one.
													if (vernum.equals(newestVer))
													{
														NodeList nl = version.getElementsByTagName("apk");
										                if(nl.getLength()>0){
										                	// An empty apk element has no first child, so this
										                	// throws into the generic catch below before
										                	// apkFileName is set.
										                	apkFileName =  ((Element) nl.item(0)).getFirstChild()
								                                        .getNodeValue();
										                }
										                if (apkFileName != null)
										                    hasNewVer = true;
										                
													}
												}
												
											}
											
											// Runs whether or not a newer version was found, so
											// the image result and the apk result are independent.
											NodeList resList = myapp.getElementsByTagName("resource");
											for (int i=0; i < resList.getLength(); i++) {
												Element resource = (Element)resList.item(i);
												NodeList nlImg = resource.getElementsByTagName("image");
												if (nlImg.getLength()>0)
												{
													imageFileName =  ((Element) nlImg.item(0)).getFirstChild()
                                                    							.getNodeValue();
												}
									        	
												// For example, local "a.png" and remote "b.png" set
												// the flag, while an identical name leaves it
												// unchanged.
												if (imageFileName != null && !imageFileName.equals(localImage))
													hasNewVer = true;
											}
										}
										
										if (input != null)
											input.close();
										
									} catch (Exception e) {
										Log.w("WebService", "Pasre XML file exception");
									}
								}
							}
        	    } catch (MalformedURLException  e) {
        	    	e.printStackTrace();
        	    	return false;
        	    } catch (IOException e) {   
        	    	e.printStackTrace();
        	    	return false;
        	    }
        	    	    
		
		return hasNewVer;
	}
	
	
	/**
	 * Maps each theme's name attribute to its apk attribute. An absent attribute gives an empty
	 * string, and a duplicate name keeps the last entry. The map is empty when storage is
	 * unavailable, the response is not 200, or parsing fails.
	 */
	public HashMap<String, String> initThemeCheck(){
		
		themeMap = new HashMap<String, String>();
		
		if (!FeatureFunction.checkSDCard()){
			return themeMap;
		}
		
		if (!newFolder(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH))
		{
			return themeMap;
		}
		
        	    try {
        	    	
        		    	URL url = new URL (System.getProperty("spring.upgrade.url", urlWebsite) + urlThemeConfigFile);	               
        	        	HttpURLConnection	connection = (HttpURLConnection) url.openConnection();
        	        	
        	        	connection.connect();
        	        	int responseCode = connection.getResponseCode();
        	        	
						if (responseCode == HttpURLConnection.HTTP_OK) {
							
							 InputStream is =  connection.getInputStream();
							 StringBuffer xmlDoc = new StringBuffer();
							 
						       BufferedReader br = new BufferedReader (new InputStreamReader(is, "UTF-8"));
						       
						       String lineS=null;
						       while ((lineS=br.readLine())!=null) {
						              xmlDoc.append(lineS);
						       }
						       
						       br.close();
						       is.close();
						       connection.disconnect();
							   
						       if(xmlDoc != null && xmlDoc.length()>0)
							   {
								    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
								    try {
								    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								    } catch (ParserConfigurationException e) {
								    	// parser does not support this feature
								    }
								    
									try {
										
										DocumentBuilder builder = factory.newDocumentBuilder();
										InputStream input = new ByteArrayInputStream(xmlDoc.toString().getBytes());
										Document doc = builder.parse(input);
										
										Element root=doc.getDocumentElement();
										
										NodeList themeList = root.getElementsByTagName("theme");
										
										for (int i = 0; i < themeList.getLength(); i++) {
											Element item = (Element) themeList.item(i);
											String theme = item.getAttribute("name");
											String apkurl = item.getAttribute("apk");
											
											themeMap.put(theme, apkurl);
										}
										
										if (input != null)
											input.close();
										
									} catch (Exception e) {
										Log.w("WebService", "Pasre XML file exception");
									}
								}
							}
        	    } catch (MalformedURLException  e) {
        	    	e.printStackTrace();
        	    } catch (IOException e) {   
        	    	e.printStackTrace();
        	    }
	
		
		return themeMap;
	}
	
	/**
	 * Reflects only the most recent initVersionCheck.
	 */
	public boolean hasNewVersion(){
		
		return (apkFileName != null);
		
	}
	
	/**
	 * True whenever an image name was parsed, even if it equals the local image;
	 * initVersionCheck's return value is the one that compares them.
	 */
	public boolean hasNewResource(){
		
		return (imageFileName!=null);
		
	}
	
	//安装下载好的主题
	public boolean downloadTheme(Context context, String themeUrl){
		
		// themeUrl is a path relative to the server base and doubles as the local file name under
		// the login folder, which is the file the installer is then pointed at.
		if (themeUrl == null)
			return false;
		
		if (downloadFile(themeUrl))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH 
					+ themeUrl)), "application/vnd.android.package-archive"); 
			context.startActivity(intent); 
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Needs a prior initVersionCheck that found an apk. On success it launches the installer and
	 * finishes the context, so the context must be an Activity.
	 */
	public boolean upgradeApp(Context context){
		
		if (apkFileName == null)
		{
			return false;
		}
		
		if (downloadFile(apkFileName))
		{
			//自动安装、升级已经下载的程序包
	    	Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH 
					+ apkFileName)), "application/vnd.android.package-archive"); 
			context.startActivity(intent); 
			
			((Activity)context).finish();
			
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * Saves the recorded image into the login folder; returns false when no image was recorded or
	 * the download fails.
	 */
	public boolean updateResource(){
		
		if (imageFileName == null)
		{
			//no image found
			return false;
		}
		
		if (downloadFile(imageFileName))
		{
			return true;
		}
		
		return false;
	
	}
		
	/**
	 * Fetches base plus filename and writes it to the login folder under the same name,
	 * overwriting any existing file. Returns true only after an HTTP 200 response has been fully
	 * copied.
	 */
	private boolean downloadFile(String filename)
	{
		
		if (filename == null)
			return false;
		
		try {
    		
			File baseFolder = new File(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH);
			File target = new File(Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH + filename);
			// Canonical paths reject names that escape the folder; "../x.apk", for example,
			// resolves outside, so the method returns false before any request is made.
			if (!isInsideFolder(baseFolder, target))
				return false;
    		
    		URL url = new URL (System.getProperty("spring.upgrade.url", urlWebsite) + filename);	               
        	HttpURLConnection	connection = (HttpURLConnection) url.openConnection();
        	connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputs = connection.getInputStream();
				String filePath = Environment.getExternalStorageDirectory() + LOGIN_PICTURE_PATH +filename;
	            FileOutputStream out=new FileOutputStream(new File(filePath));
	            BufferedReader br = new BufferedReader (new InputStreamReader(inputs));
	            // Copies raw bytes in 1024-byte chunks straight from the connection stream into
	            // the file.
	            byte[] data=new byte[1024];
	            int len=0;
	            while (-1!=(len=inputs.read(data))) {
	                   out.write(data,0,len);
	            }
	            br.close();
	            inputs.close();
	            out.flush();
	            out.close();
	            connection.disconnect();
				return true;
			}
	    	
	    } catch (MalformedURLException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
		
		return false;
	}
	
	/**
	 * The appended separator keeps a sibling such as "login2/..." from matching the prefix
	 * "login/"; the base folder itself does not count as inside.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	//版本号逐段按数值比较，如 1.10 比 1.9 新
	private static boolean isNewer(String ver, String than) {
		// Splits on dots and treats missing or non-numeric parts as 0, so "1.2" equals "1.2.0".
		// Tracing "1.10" against "1.9": 1 equals 1, then 10 is greater than 9, so the result is
		// true. Equal versions return false. A part too large for int makes parseInt throw.
		String[] a = ver.split("\\."), b = than.split("\\.");
		for (int i = 0; i < a.length || i < b.length; i++) {
			int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}
	
	public String getResourceName(){
		return imageFileName;
	}
	
	/**
	 * Creates any missing parent directories and returns true only if the path ends up as a
	 * directory; an existing plain file at that path gives false.
	 */
	public boolean newFolder(String folderPath) {   
		 try {   
		   File folder = new File(folderPath);   
		   if (!folder.exists()) {
			   folder.mkdirs();
		   }
		   return folder.isDirectory();
		  }    
		  catch (Exception e) {   
		    e.printStackTrace();   
		  }
		  
		 return false;
	 }
}
