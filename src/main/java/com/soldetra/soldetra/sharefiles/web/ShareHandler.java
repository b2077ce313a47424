/*
 * Serves a small HTTP file-sharing site from the device. handleGet and handlePost each get the
 * client address, the request stream, a DataOutputStream for the reply and the request URL. They
 * check the password cookie, guest mode and host permission, then pick a handler by looking for a
 * marker substring in the URL. The handlers stream bundled assets, or list, download, zip, rename,
 * delete, create or upload files under a shared root. Every handler uses the static server set
 * through setServer. getSharedRoot and isWithin keep client paths inside that root, and uploads
 * are split out of multipart bodies by hand with a KMP boundary search.
 */
package com.soldetra.soldetra.sharefiles.web;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.sharefiles.http.ClientHeaders;
import com.soldetra.soldetra.sharefiles.http.HttpServer;
import com.soldetra.soldetra.sharefiles.http.HttpUtil;
import com.soldetra.soldetra.sharefiles.storage.FileInfo;
import com.soldetra.soldetra.sharefiles.storage.FilePaths;
import com.soldetra.soldetra.sharefiles.manager.FileManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.FileUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.toolbox.file.UtilFileCategory;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.DirUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 负责管理客服端的网络请求命令
 *
 */
public class ShareHandler{

    /**
     * The one server that every handler reads for its password, permissions and shared folder;
     * handlers use it without a null check, so setServer must run before any request is
     * dispatched.
     */
    private static HttpServer server=null;
    /**
     * Stops and drops any previous server before storing the new one; being static synchronized,
     * replacements run one at a time and each old server is stopped exactly once.
     */
    public static synchronized void setServer(HttpServer newServer){
        if (server!=null){
            server.stopServer();
            server=null;
        }
        server=newServer;
    }

    /**
     * Reads the headers once for the access check, rewinds, and hands the untouched stream to the
     * route handler, which parses the headers again in its own way.
     */
    public static void handlePost(String clientAddress,InputStream input, DataOutputStream output, String url) {
        // the same checks as handleGet; the headers are read again by the handlers below
        input = new BufferedInputStream(input);
        // ClientHeaders consumes header bytes, so the mark lets reset() return to the start; if
        // more than 8192 bytes are read before the reset, BufferedInputStream invalidates the
        // mark, reset() throws, and the request is dropped without a reply.
        input.mark(8192);
        ClientHeaders headers = new ClientHeaders(url, input);
        try {
            input.reset();
            // A POST gets 403 when the cookie lacks the password, when guest mode is on, or when
            // the host is refused, so guest mode blocks every upload, delete, rename and zip.
            if (!headers.hasCookieValue(server.getPassword()) || server.isGuestAllowed()
                    || !server.isHostAllowed(clientAddress)) {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_FORBIDDEN, -1L, null, null));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Routes are tested with contains in this order and the first match wins; each handler
        // reads its target folder from the URL text after its own marker.
        if(url.contains("/UploadFile"))
            receiveUpload(output,url,input);
        else if (url.contains("/deleteFiles")){
            // Only a public server deletes or renames; otherwise the method returns having written
            // no response at all.
            if (server.isPublic()) {
                deleteFiles(output, url, input);
            }
        }
        else if(url.contains("/renameFile")){
            if (server.isPublic()) {
                renameFiles(output,url,input);
            }
        }
        else if(url.contains("/zipFiles")){
            zipFiles(output,url,input);
        }
    }

    /**
     * Order of checks: favicon first, then the password cookie, then guest mode, then host
     * permission, and only then the full route table.
     */
    public static void handleGet(String clientAddress,InputStream input,DataOutputStream output, String url) {
        if (url == null || url.equals(""))
            return;
        // Served before the cookie check so the icon loads even on the password page.
        if (url.contains("favicon.ico")) {
            writeStaticFile(output,"favicon.ico");
        } else{
            ClientHeaders headers = new ClientHeaders(url,input);
            // Without the password cookie every URL gets the auth page, so guest mode and host
            // checks apply only to clients that already know the password.
            if (!headers.hasCookieValue(server.getPassword())){
                writeStaticFile(output, "auth.html");
            }else if(server.isGuestAllowed()){
                // In guest mode only the exact URL "/soldetra.apk" downloads the package; every
                // other URL gets the guest page.
                if(url.equals("/soldetra.apk")){
                    writeFile(output,MainActivity.dataDir + "soldetra.apk" );
                }else {
                    writeStaticFile(output, "u9apk.html");
                }
            }else if( !server.isHostAllowed(clientAddress)) {
                writeErrorPage(output, "<html>\n" +
                        "<head>\n" +
                        "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                        "\t<title>无线优盘</title>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "\t<h1>\n" +
                        "\t\t<B>无线优盘已拔出</B><BR>\n" +
                        "\t</h1>\n" +
                        "</body>\n" +
                        "</html>");
            } else {
                // Both "/" and any URL containing "/index.html" pick the desktop or mobile page
                // from the user agent; the explicit mobile page and assets follow by substring, so
                // the first marker found anywhere in the URL decides the handler.
                if (url.equals("/")) {
                    if (headers.isMobileUserAgent())
                        writeStaticFile(output, "index_mobile.html");
                    else
                        writeStaticFile(output, "index.html");
                }
                else if (url.contains("/index.html")) {

                    if (headers.isMobileUserAgent())
                        writeStaticFile(output, "index_mobile.html");
                    else
                        writeStaticFile(output, "index.html");
                }
                else if (url.contains("/index_mobile.html"))
                    writeStaticFile(output, "index_mobile.html");
                else if (url.contains("/common.js"))
                    writeStaticFile(output, "common.js");
                else if (url.contains("/load.js"))
                    writeStaticFile(output, "load.js");
                else if (url.contains("/load_mobile.js"))
                    writeStaticFile(output, "load_mobile.js");
                else if (url.contains("/jquery_min.js"))
                    writeStaticFile(output, "jquery_min.js");
                else if (url.contains("/style.css"))
                    writeStaticFile(output, "style.css");
                else if (url.contains("/style_mobile.css"))
                    writeStaticFile(output, "style_mobile.css");
                else if(url.equals("/soldetra.apk"))
                    writeFile(output,MainActivity.dataDir + "soldetra.apk");
                else if(url.equals("/soldetra_pc.jar"))
                    writeStaticFile(output,"soldetra_pc.jar");
                else if(url.contains("/LoadFileList"))
                    writeFileList(output,url);
                else if(url.contains("/loadImage"))
                    writeImage(output, url);
                else if(url.contains("/newFolder")) {
                    // Folder creation runs over GET and, like delete and rename, only on a public
                    // server; otherwise nothing is written.
                    if (server.isPublic()) {
                        createFolder(output, headers);
                    }
                }
                else if(url.contains("/loadTitle"))
                    writeTitle(output,url);
                else if (url.contains("/downloadZip"))
                    downloadZip(output,url);
                else if (url.contains("/downloadFile"))
                    handleDownloadFile(output,url);
                else{
                    // Any other URL serves the bundled asset named by its last path segment, e.g.
                    // "/img/logo.png" asks openRawAsset for "logo.png".
                    writeStaticFile(output,url.substring(url.lastIndexOf("/")+1));
                }
            }
        }

    }


    /**
     * The 200 header goes out before the path is checked, so a path outside the shared root gets
     * an empty body rather than an error status.
     */
    public static void writeFileList(DataOutputStream output,String url) {
        String res = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                -1L, "text/html; charset=utf-8", null);
        try {
            output.writeBytes(res);
            // Assumes the URL starts with "/LoadFileList/"; the rest is appended to the shared
            // root with no separator added here.
            String str = url.substring("/LoadFileList/".length());
            String json;
            String dirPath = getSharedRoot() + str;
            if (!isWithin(getSharedRoot(), dirPath)) {
                return;
            }
            // Entries are sorted folders first, then files newest first, before being streamed.
            List<FileInfo> files = FileManager.listFileInfos(dirPath);
            sortFiles(files, UtilFileCategory.SortMethod.dateNew);
            for (FileInfo file : files) {
                // Each entry is a separate fragment that starts with a comma, e.g.
                // ,[{path:"/Music/a.mp3",type:"file"}], so the body is a run of fragments, not one
                // JSON value; replace strips the shared root to give a path relative to it.
                json = ",[{path:\""+file.path.replace(getSharedRoot(),"")+"\",type:\"" + file.type+  "\"}]";
                byte[] encoded = json.getBytes("utf-8");
                output.write(encoded, 0, encoded.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends an image resource found by ResourceUtils under the shared root, with a public cache
     * header so browsers may keep thumbnails.
     */
    public static void writeImage(DataOutputStream output, String url) {
        // Takes everything after the last "/loadImage/" marker, so "/loadImage/Photos/a.jpg"
        // yields "Photos/a.jpg".
        String path = url.substring(url.lastIndexOf("/loadImage/") + "/loadImage/".length());
        InputStream inputStream = new ResourceUtils().getResourceImage(getSharedRoot(),path);
        String response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                -1L, "multipart/x-zip","public");

        // When no stream is found nothing at all is written, not even a status line.
        if(inputStream != null) {
            try {
                output.writeBytes(response);
                byte[] buffer = new byte[4 * 1024];
                int temp = 0;
                while ((temp = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates one folder and always answers 200 with JSON {code, msg}; code 0 created, 1 mkdir
     * failed, 2 already exists, 3 bad name or outside the root.
     */
    public static void createFolder(DataOutputStream output,ClientHeaders headers){
        String path,msg,name;
        int code;
        JSONObject json;
        String url = headers.getUrl();
        // E.g. "/newFolder/Docs/New" gives "Docs/New", then root + "/Docs/New", whose last segment
        // "New" is the name that gets validated.
        path = url.substring(url.indexOf("/newFolder/") + "/newFolder/".length());

        path = getSharedRoot() + "/" + path;
        name = path.substring(path.lastIndexOf("/") + 1);
        json = new JSONObject();

        // Both the trimmed name and the confinement of the full path are checked before anything
        // touches the disk.
        if(!FileUtils.isValidFileName(name.trim()) || !isWithin(getSharedRoot(), path)){
            code = 3;
        }else {
            code = makeDir(path);
        }
        // Code 0 also posts message 4 to FileManager.handler; the default branch cannot be reached
        // because code is only ever 0 to 3.
        switch (code){
            case 0:
                msg = "创建成功";
                FileManager.handler.sendEmptyMessage(4);
                break;
            case 1:
                msg = "创建失败";
                break;
            case 2:
                msg = "文件夹已存在";
                break;
            case 3:
                msg = "文件名包含非法字符";
                break;
            default:
                msg = "创建成功";
                break;
        }
        String response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                -1L, "text/html; charset=utf-8", null);
        try {
            json.put("code", code);
            json.put("msg", msg);
            output.writeBytes(response);
            output.write(json.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * mkdir creates only the last level, so a missing parent folder returns 1 rather than creating
     * the chain.
     */
    private static int makeDir(String path){
        int code = 0;
        File dir = new File(path);
        if(!dir.exists()){
            if(!dir.mkdir()){
                code = 1;
            }
        }else{
            code = 2;
        }
        return code;
    }
    /**
     * Replies with the page title, the ADMIN or GUEST permission from server.isPublic(), and the
     * shared folder name that getSharedRoot also appends; the reply carries a public cache header.
     */
    public static void writeTitle(DataOutputStream output,String url){
        JSONObject json = new JSONObject();
        String nick = UserManager.getInstance().getNick();
        // An empty nick falls back to the fixed title; otherwise the nick is put in front of it.
        String title = "".equals(nick)?"优久无线优盘":nick+"的优久无线优盘";
        String response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                -1L, "text/html; charset=utf-8","public");
        try {
            json.put("title", title);
            json.put("permission",server.isPublic()? "ADMIN" : "GUEST");
            json.put("sharedFolder",server.getExtraInfo());
            output.writeBytes(response);
            output.write(json.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the request headers itself from the rewound stream, finds Content-Length and the
     * multipart boundary, then parses the first part and lets saveUploadedFile and receivePart
     * save it and every later part; status is the number of files saved.
     */
    public static void receiveUpload(DataOutputStream output,String url, InputStream input){
        int status = 0;
        String headerLine, boundary = "";
        long contentLen = 0;
        byte[] firstData;
        // No separator is added between the shared root and the folder text after "/UploadFile/".
        String path = getSharedRoot() + url.substring(url.indexOf("/UploadFile/") + "/UploadFile/".length());

        // HttpUtil.readLine returning "end" stops the loop; the loop also stops right after the
        // first part is handled, since later parts are handled by the recursive calls.
        while (true) {
            headerLine = HttpUtil.readLine(input);
            if ("end".equals(headerLine))
                break;
            // The value runs to the end of the header line, e.g. "Content-Length: 5120" gives
            // 5120, the body size later used to judge whether more parts follow.
            if (headerLine.contains("Content-Length: ")){
                contentLen = Long.parseLong(headerLine.substring(headerLine.indexOf("Content-Length: ")
                        + "Content-Length: ".length()));
            }else if (headerLine.contains("boundary=")){
                boundary = headerLine.substring(headerLine.indexOf("boundary=") + "boundary=".length());
            }else if (!"".equals(boundary) && headerLine.contains(boundary)){
                try {
                    firstData = new byte[400];
                    int readLen = input.read(firstData);
                    // The first line of the part header is Content-Disposition; the file name lies
                    // between filename=" and the last quote on it.
                    String[] fileMsg = new String(firstData, 0, readLen).split("\r\n");
                    String fileName = fileMsg[0].substring(fileMsg[0].indexOf("filename=\"")
                            + "filename=\"".length(), fileMsg[0].lastIndexOf("\""));
                    // index is where the part headers end; 0 or -1 means the separator is not
                    // within the first read, and the loop ends with status 0, which produces a
                    // 404.
                    int index = indexOfBytes(firstData, "\r\n\r\n");
                    if (index<=0){
                        break;
                    }
                    // Counts body bytes consumed so far: the opening delimiter line ("--" +
                    // boundary + CRLF, boundary length + 4) plus this read, e.g. a 30-char
                    // boundary and 400 bytes read give 434.
                    long current = boundary.length() + 4 + readLen;
                    // Bytes of file content already in hand after the part headers, e.g. readLen
                    // 400 and separator at 150 leave 400 - 150 - 4 = 246.
                    int leftBytes = readLen - index - "\r\n\r\n".getBytes().length;
                    byte[] fileHead = new byte[leftBytes];
                    System.arraycopy(firstData, index + "\r\n\r\n".getBytes().length,
                            fileHead, 0, leftBytes);
                    status = saveUploadedFile(fileHead, boundary, fileName, path,
                            contentLen, current, leftBytes, input, output);

                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                    // Reached only after the part was handed to saveUploadedFile; an IOException
                    // above skips this break and reads more header lines instead.
                    break;
            }
        }

        JSONObject json = new JSONObject();
        // Any saved file gives 200 with {"result": count}; no saved file gives a bare 404.
        if (status > 0) {
            try {
                json.put("result", status);
                String response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "text/html; charset=utf-8", null);
                output.writeBytes(response);
                output.write(json.toString().getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            try {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                        -1L, "text/html; charset=utf-8", null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Message 4 is posted to FileManager.handler whether or not anything was saved.
        FileManager.handler.sendEmptyMessage(4);
    }

    /**
     * Deletes the listed entries under the folder named in the URL and replies {"result": n} with
     * the count from FileManager.deleteFiles; message 4 is posted even when an exception cut the
     * work short.
     */
    public static void deleteFiles(DataOutputStream output, String url, InputStream input){
        // Unlike renameFiles, no separator is inserted between the root and the URL folder text.
        String sharedPath = getSharedRoot() + url.substring(url.indexOf("/deleteFiles/") +
                "/deleteFiles/".length());
        byte[] data;
        int deletedCount;
        JSONObject json = new JSONObject();
        try {
            data = new byte[4000];
            int temp = input.read(data);
            String paramStr = new String(data,0,temp);
            // A single read of up to 4000 bytes must hold both the headers and the body; the body
            // is taken as everything after the first blank line.
            String filesNeedDel = paramStr.substring(paramStr.indexOf("\r\n\r\n") + "\r\n\r\n".length());
            filesNeedDel = HttpUtil.urlDecode(filesNeedDel);
            // Names are separated by "],[", e.g. "a.txt],[b.jpg" gives {"a.txt", "b.jpg"}.
            String[] files = filesNeedDel.split("\\],\\[");
            List<String> filePaths = new ArrayList<>();
            for(String str : files){
                // Empty names and "/" are skipped because either would resolve to the folder
                // itself; entries outside the root or not present on disk are dropped.
                if(!"".equals(str) && !"/".equals(str) && isWithin(getSharedRoot(), sharedPath + "/" + str)){
                    if((new File(sharedPath + "/" + str)).exists()){
                        filePaths.add(sharedPath + "/" + str);
                    }
                }
            }
            deletedCount = FileManager.deleteFiles(filePaths);
            json.put("result", deletedCount);
            String response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                    -1L, "text/html; charset=utf-8", null);
            output.writeBytes(response);
            output.writeBytes(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileManager.handler.sendEmptyMessage(4);
    }

    /**
     * Renames one entry in the URL folder and replies with JSON {code}: 0 renamed, 1 renameTo
     * failed, 2 target exists, 3 bad new name or a path outside the root.
     */
    public static void renameFiles(DataOutputStream output,String url, InputStream input){
        String sharedPath = getSharedRoot() + "/" + url.substring(url.indexOf("/renameFile/") +
                "/renameFile/".length());
        byte[] data;
        JSONObject json = new JSONObject();
        int code;
        try {
            data = new byte[4000];
            int temp = input.read(data);
            String paramStr = new String(data,0,temp);
            String fileName = paramStr.substring(paramStr.indexOf("\r\n\r\n") + "\r\n\r\n".length());
            fileName = HttpUtil.urlDecode(fileName);
            // The body is "old],[new", both names relative to the URL folder.
            String[] files = fileName.split("\\],\\[");
            String oldPath = sharedPath + "/" + files[0];
            String newPath = sharedPath + "/" + files[1];
            // Only the new name is checked for legal characters; both full paths must stay inside
            // the shared root.
            if(!FileUtils.isValidFileName(files[1]) || !isWithin(getSharedRoot(), oldPath)
                    || !isWithin(getSharedRoot(), newPath)){
                code = 3;
            }else {
                code = renameFile(oldPath, newPath);
            }
            json.put("code", code);
            String response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                    -1L, "text/html; charset=utf-8", null);
            output.writeBytes(response);
            output.writeBytes(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileManager.handler.sendEmptyMessage(4);
    }
    private static int renameFile(String oldPath, String newPath){
        int code = 0;
        // Surrounding whitespace is trimmed from the whole new path before the target File is
        // built.
        newPath = newPath.trim();
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if(oldFile.exists()){
            if(!newFile.exists()) {
                if (!oldFile.renameTo(newFile)) {
                    code = 1;
                }
            }else{
                code = 2;
            }
        }
        return code;
    }
    /**
     * Zips the listed entries into a uniquely named file in FilePaths.tempPath and replies
     * {"result": zip file name}; the client then fetches it through /downloadZip/<name>/..., where
     * downloadZip waits on FileManager.isZipping before serving.
     */
    private static void zipFiles(DataOutputStream output,String url, InputStream input){
        String sharedPath = getSharedRoot() + url.substring(url.indexOf("/zipFiles/") +
                "/zipFiles/".length());
        byte[] data;
        JSONObject json = new JSONObject();
        try {
            data = new byte[4000];
            int temp = input.read(data);
            String paramStr = new String(data,0,temp);
            String filesToZip = paramStr.substring(paramStr.indexOf("\r\n\r\n") + "\r\n\r\n".length());
            filesToZip = HttpUtil.urlDecode(filesToZip);
            String[] files = filesToZip.split("\\],\\[");
            List<String> filePaths = new ArrayList<>();
            for(String str : files){
                // Same "],[" body format as deleteFiles; entries outside the root are silently
                // left out of the archive.
                if (isWithin(getSharedRoot(), sharedPath + "/" + str)) {
                    filePaths.add(sharedPath + "/" + str);
                }
            }
            DirUtils.ensureDirectory(FilePaths.tempPath);
            // makeUniquePath with " - copy" keeps concurrent zip requests from sharing one
            // temp.zip.
            String zipPath = FilePaths.tempPath+ "temp.zip";
            zipPath = FileUtils.makeUniquePath(zipPath, " - copy");
            FileManager.zipFiles(filePaths, zipPath);
            // Only the file name is returned, so the client never sees the temp folder path.
            json.put("result", zipPath.substring(zipPath.lastIndexOf("/") + 1));
            String response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                    -1L, "text/html; charset=utf-8", null);
            output.writeBytes(response);
            output.writeBytes(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses the header by a substring of the asset name, then streams the bundled asset in 4 KB
     * chunks; css, js, html and ico get public-cache headers with their types, png and jar are
     * sent as multipart/x-zip, and any other name gets an uncached text/html header.
     */
    public static void writeStaticFile(DataOutputStream output, String name){
        ResourceUtils resourceUtils = new ResourceUtils();
        InputStream inputStream;
        String response;
        try {
            // contains is used, so the first listed extension found anywhere in the name wins,
            // e.g. "a.json" counts as ".js".
            if (name.contains(".css"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "text/css; charset=utf-8","public");
            else if (name.contains(".js"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "text/javascript; charset=utf-8","public");
            else if (name.contains(".html"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "text/html; charset=utf-8","public");
            else if (name.contains(".ico"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "image/x-icon","public");
            else if (name.contains(".png"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "multipart/x-zip","public");
            else if (name.contains(".jar"))
                response = HttpUtil.buildCachedResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "multipart/x-zip","public");
            else
                response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                        -1L, "text/html; charset=utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                        -1L, null, null));
            } catch (IOException e1) {
                e.printStackTrace();
            }
            return;
        }

        // The header is already chosen, and it is written before the first read from the asset.
        inputStream = resourceUtils.openRawAsset(name);
        try {
            output.writeBytes(response);
            byte[] buffer = new byte[4 * 1024];
            int temp;
            while ((temp = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Serves a file under the shared root; the relative path after the last "downloadFile/" gets a
     * bare 404 if it resolves outside the root.
     */
    public static void handleDownloadFile(DataOutputStream output, String url) {
        // E.g. "/downloadFile/Music/a.mp3" gives "Music/a.mp3", appended to the root with no
        // separator added.
        String path = url.substring(url.lastIndexOf("downloadFile/") + "downloadFile/".length());
        String filePath = getSharedRoot() + path;
        if (!isWithin(getSharedRoot(), filePath)) {
            try {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                        -1L, null, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        writeFile(output, filePath);
    }

    /**
     * Streams a file as a download with Content-Length set to file.length(): a missing file gets
     * 404 plus a short HTML notice, a file that fails to open gets a bare 404, and a directory
     * gets no reply.
     */
    public static void writeFile(DataOutputStream output, String path){
        String response;
        InputStream input = null;
        InputStream inputStream;
        File file = new File(path);
        // The notice page is written raw after the header, with its bytes encoded as UTF-8.
        if(!file.exists()){
            try {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                        -1L, null, null));
                String res =  "<html>\n" +
                        "<head>\n" +
                        "\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "\t<h1>\n" +
                        "\t\t<B>下载失败，此文件已被删除</B><BR>\n" +
                        "\t</h1>\n" +
                        "</body>\n" +
                        "</html>";
                output.write(res.getBytes("utf-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }else {
            // Directories leave input null, so the null check below skips the header and body and
            // the method returns having written nothing.
            if (!file.isDirectory()) {
                try {
                    input = new FileInputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                                -1L, null, null));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    return;
                }
            }
            // Every file is labelled multipart/x-zip, whatever its real type.
            response = HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_OK,
                    file.length(), "multipart/x-zip", null);

            inputStream = input;

            if (inputStream != null) {
                try {
                    output.writeBytes(response);
                    byte[] buffer = new byte[4 * 1024];
                    int temp = 0;
                    while ((temp = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, temp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Serves a finished zip from the temp folder; the URL has the form
     * "/downloadZip/<name>/<label>", e.g. "/downloadZip/temp.zip/files.zip" gives "temp.zip".
     */
    public static void downloadZip(DataOutputStream output, String url) {
        // The name is taken between the last "downloadZip/" and the last "/", so the trailing
        // segment is required and ignored.
        String tempName = url.substring(url.lastIndexOf("downloadZip/") + "downloadZip/".length(),
                url.lastIndexOf("/"));
        String zipPath = FilePaths.tempPath + tempName;
        if (!isWithin(FilePaths.tempPath, zipPath)) {
            try {
                output.writeBytes(HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,
                        -1L, null, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Polls every 500 ms while FileManager reports the archive still being built; there is no
        // time limit, so this request thread waits as long as zipping lasts.
        while (FileManager.isZipping(zipPath)) {
            AppUtils.sleep(500L);
        }
        writeFile(output,zipPath);
        FileManager.handler.sendEmptyMessage(4);
    }

    /**
     * Sends a 404 header followed by the given HTML, encoded as UTF-8.
     */
    public static void writeErrorPage(DataOutputStream output, String info) {
        String response=null;
        response=HttpUtil.buildResponseHeader(HttpURLConnection.HTTP_NOT_FOUND,-1L,null,null);
        try {
            output.writeBytes(response);
            output.write(info.getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Recomputed on each call, so a change to the server's extra info takes effect on the next
     * request.
     */
    private static String getSharedRoot() {
        return FilePaths.diskRootPath + server.getExtraInfo();
    }
    /**
     * Canonical paths resolve "." and ".." (and symbolic links) before comparing, e.g. base
     * "/sd/share" and "/sd/share/../other" become "/sd/other", which fails the test; an
     * IOException counts as outside.
     */
    private static boolean isWithin(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps "/sd/shared" from passing as inside "/sd/share"; the
            // base itself is also accepted.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Plain byte-by-byte search returning the first index of targetStr or -1; the bound on index
     * means the inner loop never reads past src, and callers pass only "\r\n\r\n".
     */
    private static int indexOfBytes(byte[] src,String targetStr){
        byte[] target = targetStr.getBytes();
        // The whole array is scanned, including any zero bytes after the part filled by a short
        // read; zeros never match the CR that starts the target.
        for (int index = 0;index < src.length && index+target.length <= src.length ; index ++)
            if (src[index] == target[0]){
                int i;
                for (i=1;i<target.length;i++) {
                    if (src[index + i] != target[i]){
                        break;
                    }
                }
                if (i==target.length)
                    return index;
            }
        return -1;
    }

    /**
     * Handles the part that follows a boundary found in fileBytes: it looks for the boundary
     * again, parses the next part's headers and file name, and passes the remaining bytes to
     * saveUploadedFile. If the headers are still incomplete, it reads up to 400 more bytes and
     * calls itself again. The two methods recurse once per part, and count sums the files saved
     * down the chain.
     */
    private static int receivePart(byte fileBytes[], String boundary, String path, long contentLen,
                                   long current, long leftLength, InputStream input, DataOutputStream output){
        byte subBytes[];
        int count = 0;
        String subStr;
        int[] failureTable = buildFailureTable(boundary.getBytes());
        // Searches for the bare boundary, without the leading CRLF and dashes, so subBytes begins
        // at the boundary text.
        int indexBoundary = kmpSearch(fileBytes, boundary.getBytes(), failureTable);
        // leftLength is the number of valid bytes in fileBytes; e.g. 246 valid bytes with the
        // boundary at 120 leave 126 bytes from the boundary on.
        int leftBytes = (int)leftLength - indexBoundary;
        leftLength = leftBytes;
        subBytes = new byte[(int)leftLength];
        System.arraycopy(fileBytes, indexBoundary, subBytes, 0, (int) leftLength);
        int index = indexOfBytes(subBytes,"\r\n\r\n");
        // subBytes starts with the boundary, so the header separator cannot be at index 0, and
        // greater than 0 means it was found.
        if (index > 0){//next part
            subStr = new String(subBytes, 0, index);
            // The file name is read from the text between the boundary and the blank line, between
            // filename=" and the last quote.
            String fileName = subStr.substring(subStr.indexOf("filename=\"") + "filename=\"".length(),subStr.lastIndexOf("\""));
            leftBytes = leftBytes - index - "\r\n\r\n".getBytes().length;
            byte[] fileHead = new byte[leftBytes];
            System.arraycopy(subBytes, index + "\r\n\r\n".getBytes().length,
                    fileHead, 0, leftBytes);
            count +=saveUploadedFile(fileHead, boundary, fileName, path,
                    contentLen, current, leftBytes, input, output);
        }else{
            // part header incomplete: read more bytes and try again
            try{
                // The extra bytes are appended after the ones already held, so the header search
                // restarts on the combined array.
                byte[] mayBeMore = new byte[400];
                int len = input.read(mayBeMore);
                byte[] newFileBytes = new byte[subBytes.length+len];
                System.arraycopy(subBytes,0,newFileBytes,0,subBytes.length);
                System.arraycopy(mayBeMore,0,newFileBytes,subBytes.length,len);
                // The newly read bytes count toward current, which callers compare with
                // Content-Length.
                current = len + current;
                count +=receivePart(newFileBytes, boundary, path, contentLen,
                        current, newFileBytes.length, input, output);
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    // Saves one uploaded part to a file and continues with any following parts
    private static int saveUploadedFile(byte[] firstData, String boundary, String filename, String sharedPath,
                                           long contentLen, long current, long leftLength, InputStream input, DataOutputStream output) {
        // count gets 1 for this file, if saved, plus whatever the recursive receivePart calls add.
        int count = 0;
        boolean writeSuccess = true;
        DataOutputStream writeToFile = null;
        // The content ends where CRLF + "--" + boundary begins; the CRLF belongs to the delimiter,
        // so it is not written to the file.
        String boundaryPre = "\r\n--";
        String boundaryEnd = "--\r\n";
        String fullBoundary = boundaryPre + boundary;
        String saveFileName = sharedPath + "/" + filename;

        // FileUtils.getCopyName chooses the save name, so an existing file is not overwritten.
        saveFileName = FileUtils.getCopyName(saveFileName);
        // A name outside the shared root, e.g. one with "../" in it, empties saveFileName, so no
        // file is opened and the upload counts as failed.
        if (!isWithin(getSharedRoot(), saveFileName)) {
            saveFileName = "";
        }

        // The failure table is built once and reused for every boundary search in this part.
        int[] failureTable = buildFailureTable(fullBoundary.getBytes());
        if (!"".equals(saveFileName)) {
            try {
                writeToFile = new DataOutputStream(new FileOutputStream(saveFileName));

                // First case: the closing delimiter is already inside the bytes read with the
                // headers, so the whole file is in memory.
                int index = kmpSearch(firstData, fullBoundary.getBytes(), failureTable);
                if (index > 0) {
                    writeUntilBoundary(firstData, fullBoundary, failureTable, writeToFile);
                    // current counts the body bytes read so far, so contentLen - current is what
                    // is still unread on the stream.
                    long leftLen = contentLen - current;
                    // More parts follow if unread body remains beyond "--\r\n", or if the bytes in
                    // hand run past the delimiter plus 4. E.g. when the last part's buffer ends
                    // "\r\n--B--\r\n", index + fullBoundary.length() + 4 equals leftLength and
                    // nothing is unread, so the upload stops here.
                    if (leftLen > boundaryEnd.length() || index + fullBoundary.length() + 4 < leftLength) {
                        count += receivePart(firstData, boundary, sharedPath, contentLen, current, leftLength, input, output);
                    } else {
                        // A few unread bytes mean only the closing "--\r\n" is left; up to 10 are
                        // read and dropped.
                        if (leftLen > 0){
                            byte[] leftData = new byte[10];
                            current = input.read(leftData) + current;
                        }
                    }
                } else {//not contains boundary
                    // Second case: the file runs past what is in memory, so the rest is streamed
                    // from input in 4 KB reads until the delimiter shows up.
                    byte[] buffer = new byte[4 * 1024];
                    int byteCount;
                    boolean shrinkFirstKBytes = false;
                    // tail kept back so that a boundary split between two reads is still found
                    byte[] firstKBytes = new byte[fullBoundary.length() + 10];
                    // Bytes beyond the holdback are written now; the last 54 in the example are
                    // kept to be searched together with the next read.
                    if(leftLength > firstKBytes.length){
                        writeToFile.write(firstData, 0, (int)leftLength - firstKBytes.length);
                        System.arraycopy(firstData, (int)leftLength - firstKBytes.length, firstKBytes, 0, firstKBytes.length);
                        writeToFile.flush();
                        shrinkFirstKBytes = true;
                    }else {
                        writeToFile.write(firstData);
                        writeToFile.flush();
                    }

                    //read data and write to file
                    long lastReadTime = System.currentTimeMillis();
                    while (true) {
                        // Reads whatever is available, up to 4 KB; 0 means nothing is available
                        // yet and a negative value means the read threw.
                        byteCount = readUntilBoundary(input, buffer, buffer.length, fullBoundary, failureTable, false);
                        if (byteCount > 0) {
                            lastReadTime = System.currentTimeMillis();
                        } else if (byteCount == 0) {
                            long delaytime = System.currentTimeMillis() - lastReadTime;
                            if (delaytime > 5 * 1000) {
                                // no data received for 5 seconds
                                writeSuccess = false;
                                break;
                            }
                            Thread.sleep(100);
                        } else {
                            writeSuccess = false;
                            break;
                        }
                        // The holdback bytes were counted earlier, so only the new bytes are
                        // added.
                        current = current + byteCount;
                        byte[] newFileBytes ;
                        if (shrinkFirstKBytes){
                            newFileBytes = new byte[firstKBytes.length + byteCount];
                            System.arraycopy(firstKBytes, 0, newFileBytes, 0, firstKBytes.length);
                            System.arraycopy(buffer, 0, newFileBytes, firstKBytes.length, byteCount);
                        }else {
                            newFileBytes = new byte[byteCount];
                            System.arraycopy(buffer, 0, newFileBytes, 0, byteCount);
                        }
                        // The held-back tail is searched together with the new bytes, so a
                        // delimiter split across two reads is still found.
                        index = kmpSearch(newFileBytes, fullBoundary.getBytes(), failureTable);
                        if (index > 0) {
                            byte[] endBytes = new byte[index];
                            System.arraycopy(newFileBytes, 0, endBytes, 0, index);
                            writeToFile.write(endBytes);
                            writeToFile.flush();
                            long leftLen = contentLen - current;
                            // Same test as above for whether more parts follow, using the size of
                            // holdback plus new bytes as the amount in hand.
                            if (leftLen > boundaryEnd.length() || fullBoundary.length() + index + 4 < firstKBytes.length + byteCount) {
                                count += receivePart(newFileBytes, boundary, sharedPath, contentLen, current, newFileBytes.length, input, output);
                            } else {
                                if (leftLen > 0) {
                                    byte[] leftData = new byte[10];
                                    current = input.read(leftData) + current;
                                }
                            }
                            break;
                        }
                        //not contain boundary, write directly to the file
                        if (shrinkFirstKBytes){
                            writeToFile.write(firstKBytes);
                        }
                        // A read at least as long as the holdback writes all but its last
                        // holdback-size bytes and keeps those, e.g. 4096 read with a 54-byte
                        // holdback writes 4042; a shorter read is written whole and leaves no
                        // holdback.
                        if(byteCount >= firstKBytes.length){
                            writeToFile.write(buffer, 0, byteCount - firstKBytes.length);
                            System.arraycopy(buffer, byteCount - firstKBytes.length, firstKBytes, 0, firstKBytes.length);
                            shrinkFirstKBytes = true;
                        }else {
                            writeToFile.write(buffer, 0, byteCount);
                            shrinkFirstKBytes = false;
                        }
                        writeToFile.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                writeSuccess = false;
            } finally {
                if (writeToFile != null) {
                    try {
                        writeToFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }else{
            writeSuccess = false;
        }
        // On failure the partial file is deleted; on success the count is increased and the file
        // is added to the FileUtils database index.
        if (!writeSuccess){
            (new File(saveFileName)).delete();
        }else {
            count ++;
            FileUtils.getInstance().addDatabaseIndex(saveFileName);//add index for new file
        }
        return count;
    }
    /**
     * Fills target from input without waiting for data: each pass reads at most what available()
     * reports, up to the space left. The loop stops when a read returns 0 or less, when target is
     * full, or, if needContainBoundary is set, once the boundary appears after index 0. It returns
     * the bytes read, which may be 0, or -1 if reading threw.
     */
    private static int readUntilBoundary(InputStream input, byte target[], int maxReadLen, String boundary, int[] next, boolean needContainBoundary) {
        int byteCount = 0;
        // target is zeroed first, so bytes beyond byteCount never hold data left from an earlier
        // read.
        Arrays.fill(target,(byte)0);
        int indexBoudary = -1;
        try {
            while (true) {
                // When available() is 0 the read below asks for 0 bytes and returns 0 at once,
                // which ends the loop; the caller then sleeps and retries.
                int currReadCount = input.available();
                if (currReadCount >= maxReadLen) {
                    currReadCount = maxReadLen;
                }
                // Reads land at offset byteCount, so bytes from several passes pile up in target
                // in order.
                currReadCount = input.read(target, byteCount, currReadCount);
                if (currReadCount > 0) {
                    byteCount = byteCount + currReadCount;
                    maxReadLen = maxReadLen - currReadCount;
                    if (needContainBoundary)
                        indexBoudary = kmpSearch(target, boundary.getBytes(), next);
                    else
                        indexBoudary = -1;
                    // Every caller here passes false, so only a full buffer or an empty read ends
                    // the loop.
                    if (indexBoudary > 0 || maxReadLen == 0) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byteCount = -1;
        }
        return byteCount;
    }
    /**
     * Writes the bytes before the first delimiter and then closes output; this runs whether or not
     * a delimiter was found, and saveUploadedFile's own close in finally runs afterward as well.
     */
    private static void writeUntilBoundary(byte[] src, String boundary, int[] next, DataOutputStream output) {
        try {
            int index = kmpSearch(src, boundary.getBytes(), next);
            if (index > 0) {
                output.write(src, 0, index);
                output.flush();
            }
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Knuth-Morris-Pratt search returning the start of the first match or -1; next must come from
     * buildFailureTable for the same target.
     */
    private static int kmpSearch(byte src[], byte target[], int next[]) {
        int sIndex = 0;
        int tIndex = 0;

        while (tIndex < target.length && sIndex < src.length) {
            if (src[sIndex] == target[tIndex]) {
                sIndex++;
                tIndex++;
            } else if (tIndex == 0) {
                sIndex++;
            } else {
                // After tIndex matched bytes, next[tIndex - 1] + 1 is the length of the longest
                // proper prefix that is also a suffix of those bytes, so matching resumes there
                // without moving sIndex back.
                tIndex--;
                tIndex = next[tIndex] + 1;
            }
        }
        if (tIndex == target.length)
            return sIndex - tIndex;
        else
            return -1;
    }
    /**
     * next[i] is the index of the last byte of the longest proper prefix of target[0..i] that is
     * also its suffix, or -1 if there is none; e.g. "abab" gives {-1, -1, 0, 1}. An empty target
     * throws at next[0].
     */
    private static int[] buildFailureTable(byte target[]) {
        int len = target.length;
        int[] next = new int[len];
        next[0] = -1;
        for (int i = 1; i < len; i++) {
            int curNext = next[i - 1];
            // Falls back through shorter matching prefixes until the next byte extends one or none
            // is left.
            while (curNext >= 0 && target[i] != target[curNext + 1]) {
                curNext = next[curNext];
            }
            if (target[i] == target[curNext + 1]) {
                next[i] = curNext + 1;
            } else {
                next[i] = -1;
            }
        }
        return next;
    }
    /**
     * Sorts in place; the only caller here passes dateNew.
     */
    private static void sortFiles(List<FileInfo> files, final UtilFileCategory.SortMethod sortMethod){
        Collections.sort(files, new Comparator<FileInfo>()
        {
            public int compare(FileInfo file1,FileInfo file2)
            {
                int ret=1;
                // Mixed types put any entry whose type is not "file" first: -1 when file1 is the
                // non-file, otherwise the default 1.
                if(!file1.type.equals(file2.type)){
                    if(!"file".equals(file1.type)){// 按文件夹在前原则，文件夹在前，文件在后
                        ret = -1;
                    }
                }else if(file1.type.equals("dir")){// 同类型为文件夹
                    ret = file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
                }else {// 同类型且为文件
                    switch (sortMethod) {
                        // Newest first: the arguments are swapped so a larger lastModified sorts
                        // earlier.
                        case dateNew:
                            ret = Long.compare(file2.lastModified, file1.lastModified);
                            break;
                        case nameUp:
                            ret =file1.name.toLowerCase().compareTo(file2.name.toLowerCase());// 按升序排序;
                            break;
                        case nameDown:
                            ret =file1.name.toLowerCase().compareTo(file2.name.toLowerCase());
                            break;
                        // Other sort methods give -1 when file1 is no newer, otherwise 1, so older
                        // files come first.
                        default:
                            if(file1.lastModified<= file2.lastModified){
                                ret=-1;
                            }
                            break;
                    }
                }

                return ret;
            }
        });
    }
}
