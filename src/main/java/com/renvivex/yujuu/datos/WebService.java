/*
 * Wraps a REST backend reached through Apache HttpClient, returning each raw response body as a
 * String. Every public method builds a URL under URL_BASE and calls one init method to prepare a
 * request in the shared static fields. It then calls call(), which executes that request and reads
 * the body. Each init method creates a new client, sets exactly one of the four request fields and
 * nulls the other three; that is how call() knows what to send, so an init must run right before
 * call() with no other init in between. TOKEN picks the authorization header, and every public
 * method catches any exception, logs it and returns an empty string instead.
 */
package com.renvivex.yujuu.datos;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class WebService {

    /**
     * Endpoint paths are appended straight after the trailing slash, so item(42) requests URL_BASE
     * + "items/42/". The same prefix also builds the account references that go inside JSON
     * bodies.
     */
    public static final String URL_BASE = "https://shop-api.example/";
    public static final String FORMAT = "";

    /**
     * Read by every init method at the moment a request is built, so a new value affects only
     * requests prepared afterwards. When it is non-empty the request carries "Authorization: Token
     * <value>"; when it is empty the request uses Basic authentication with fixed credentials
     * instead.
     */
    public static String TOKEN = "";

    /**
     * Shared request state: each init replaces httpClient with a new client, and call() executes
     * whichever single request field is left non-null.
     */
    static HttpClient httpClient;
    static HttpGet httpGet;
    static HttpPost httpPost;
    static HttpPut httpPut;
    static HttpDelete httpDelete;

    /* TIMEOUT ms*/
    public static final int timeoutConnection = 5000; //máximo 5 s para conexión
    /**
     * Both values are in milliseconds and reach the client through getParams: 5000 limits
     * connection setup and 10000 limits each wait for data on the socket.
     */
    public static final int timeoutSocket = 10000; //máximo 10 s para recibir datos

    /**
     * Builds a new parameter set for each request, so every new DefaultHttpClient gets the same
     * two timeouts.
     */
    private static HttpParams getParams()
    {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        return httpParameters;
    }

    /**
     * Prepares a GET with no body; the URL must already include any query string.
     */
    private static void initGet(String url)
    {
        httpClient = new DefaultHttpClient(getParams());
        httpGet = new HttpGet(url);

        //lo que hubiera en TOKEN es el token de identificación del usuario, y tendrá todos los permisos
        if(TOKEN.length()>0)
        {
            // The token goes in the header with the literal "Token " prefix; the fixed Basic
            // credentials below are used only while TOKEN is empty.
            httpGet.addHeader("Authorization", "Token " + TOKEN);
        } else{
            /*si no hay token, damos unos permisos iniciales con utilizar el siguiente*/
            httpGet.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"),
                    "UTF-8", false));

        }

        // Clearing the other fields matters because call() checks httpGet first, then httpPost,
        // httpPut and httpDelete, and a stale request left from an earlier call would be sent
        // instead of this one.
        httpPost=null;
        httpPut=null;
        httpDelete=null;
    }

    /**
     * Form-encoded POST; valores must not be null, because size() is read before any request is
     * sent.
     */
    private static void initPost(String url, List<NameValuePair> valores) throws UnsupportedEncodingException
    {
        httpClient = new DefaultHttpClient(getParams());
        httpPost = new HttpPost(url);

        //lo que hubiera en TOKEN es el token de identificación del usuario, y tendrá todos los permisos
        if(TOKEN.length()>0)
        {
            httpPost.addHeader("Authorization","Token " + TOKEN);
        } else{
            httpPost.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"),
                    "UTF-8", false));
        }
        // With an empty list no entity is set, so the POST goes out without a body, which is what
        // setLastUse relies on.
        if (valores.size() > 0)
        {
            // Encodes the pairs as UTF-8 form data, for example username=ana&password=x.
            httpPost.setEntity(new UrlEncodedFormEntity(valores, "UTF-8"));
        }

        httpGet=null;
        httpPut=null;
        httpDelete=null;
    }

    /**
     * JSON POST overload: the same authorization rules, but the body is the serialized JSONObject.
     */
    private static void initPost(String url, JSONObject data) throws UnsupportedEncodingException
    {
        httpClient = new DefaultHttpClient(getParams());
        httpPost = new HttpPost(url);

        //lo que hubiera en TOKEN es el token de identificación del usuario, y tendrá todos los permisos
        if(TOKEN.length()>0)
        {
            httpPost.addHeader("Authorization","Token " + TOKEN);
        } else{
            httpPost.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"),
                    "UTF-8", false));
        }
        // Marks the body as JSON, since the StringEntity below is only text in UTF-8.
        httpPost.addHeader("Content-Type","application/json");

        // data.toString() produces compact JSON such as {"password":"x"}; a null data throws here
        // and the caller's catch returns an empty string.
        httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));
        httpGet=null;
        httpPut=null;
        httpDelete=null;
    }

    /**
     * PUT with a JSON body, built the same way as the JSON POST; the notification methods use it
     * to change flags on an existing resource.
     */
    private static void initPut(String url, JSONObject data) throws UnsupportedEncodingException
    {
        httpClient = new DefaultHttpClient(getParams());
        httpPut = new HttpPut(url);

        //lo que hubiera en TOKEN es el token de identificación del usuario, y tendrá todos los permisos
        if(TOKEN.length()>0)
        {
            httpPut.addHeader("Authorization","Token " + TOKEN);
        } else{
            httpPut.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"),
                    "UTF-8", false));
        }
        httpPut.addHeader("Content-Type","application/json");
        httpPut.setEntity(new StringEntity(data.toString(), "UTF-8"));

        httpGet=null;
        httpPost=null;
        httpDelete=null;
    }

    /**
     * DELETE with no body; only the URL and the authorization header are sent.
     */
    private static void initDelete(String url)
    {
        httpClient = new DefaultHttpClient(getParams());
        httpDelete = new HttpDelete(url);

        //lo que hubiera en TOKEN es el token de identificación del usuario, y tendrá todos los permisos
        if(TOKEN.length()>0)
        {
            httpDelete.addHeader("Authorization","Token " + TOKEN);
        } else{
            httpDelete.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USERNAME", "API_PASSWORD"),
                    "UTF-8", false));
        }

        httpGet=null;
        httpPost=null;
        httpPut=null;
    }

    /**
     * Executes the prepared request and returns the whole body as one string; an init method must
     * have run first.
     */
    private static String call() throws ClientProtocolException, IOException
    {
        // The nested conditional takes the first non-null field in the order GET, POST, PUT,
        // DELETE. After initPut, httpGet and httpPost are null and httpPut is set, so a PUT is
        // sent.
        HttpResponse httpResponse = httpClient.execute(httpGet==null?(httpPost==null?(httpPut==null?httpDelete:httpPut):httpPost):httpGet);
        HttpEntity httpEntity = httpResponse.getEntity();
        // The stream is decoded with the platform default charset. If the response has no entity,
        // getEntity returns null and the resulting NullPointerException reaches the caller's
        // catch.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
        StringBuffer response = new StringBuffer();
        try {
            String line = reader.readLine();
            // readLine drops line terminators, so a body of three lines "{", "\"a\":1" and "}"
            // comes back as {"a":1}. This is harmless for JSON but removes any newlines inside the
            // text.
            while (line != null)
            {
                response.append(line);
                line = reader.readLine();
            }
        } finally {
            // Closing in finally releases the connection stream even when a read throws.
            reader.close();
        }
        // The HTTP status is not examined, so an error response body is returned the same way as a
        // successful one.
        return response.toString();
    }

    /* MÉTODOS DE LA CLASE */

    public static String customCall(String url){
        // The URL is used exactly as given and is not prefixed with URL_BASE, so the caller must
        // pass a full address.
        String result = "";

        try {
            initGet(url);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene todas las categorías
    public static String categories(){
        String result = "";

        try {
            initGet(URL_BASE + "categories/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene todas las marcas
    public static String brands(){
        String result = "";

        try {
            initGet(URL_BASE + "brands/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene todos los items
    public static String items(){
        String result = "";

        try {
            initGet(URL_BASE + "items/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items de la página indicada (se añade tras items/)
    public static String items(String page){
        String result = "";

        try {
            // page is appended raw with no encoding, so the caller supplies whatever follows
            // "items/", for example a query string such as "?page=2".
            initGet(URL_BASE + "items/" + page);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene un item por su id
    public static synchronized String item(long id){
        String result = "";

        try {
            initGet(URL_BASE + "items/" + id + "/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items marcados como nuevos
    public static String newItems(){
        String result = "";

        try {
            initGet(URL_BASE + "items/?new=1");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items marcados como favoritos
    public static String favouriteItems(){
        String result = "";

        try {
            initGet(URL_BASE + "items/?favourites=1");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items marcados como con notificación
    public static String notificationItems(){
        String result = "";

        try {
            initGet(URL_BASE + "items/?notifications=1");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items seleccionados para la página principal
    public static String home(){
        String result = "";

        try {
            initGet(URL_BASE + "items/home/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items seleccionados por la query
    public static String itemsQuery(String query){
        String result = "";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("q", query));
            // Encodes the search text, so a query of "red shoes" becomes q=red+shoes in the URL.
            String paramsString = URLEncodedUtils.format(params, "utf-8");

            initGet(URL_BASE + "items/?" + paramsString);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los items borrados
    public static String itemsDeleted(){
        String result = "";

        try {
            initGet(URL_BASE + "items/deleted/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los datos del usuario
    public static String account(){
        String result = "";

        try {
            initGet(URL_BASE + "account/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene todas las notificaciones
    public static String notifications(){
        String result = "";

        try {
            initGet(URL_BASE + "notifications/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene una notificación por su id
    public static String notification(long id){
        String result = "";

        try {
            initGet(URL_BASE + "notifications/" + id + "/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //marca una notificación como leida
    public static String readNotification(long id, long id_user){
        String result = "";

        try {
            JSONObject data = new JSONObject();
            // The user is referenced by URL rather than by number, so id_user 7 becomes URL_BASE +
            // "account/7/". The delete and favourite variants below build it the same way.
            data.put("user", URL_BASE + "account/" + id_user + "/");

            data.put("is_read", true);

            initPut(URL_BASE + "notifications/" + id + "/", data);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //marca una notificación como borrada
    public static String deleteNotification(long id, long id_user){
        String result = "";

        try {
            JSONObject data = new JSONObject();
            data.put("user", URL_BASE + "account/" + id_user + "/");

            data.put("deleted", true);

            initPut(URL_BASE + "notifications/" + id + "/", data);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //marca una notificación como leida y como favorita
    public static String favouriteNotification(long id, long id_user){
        String result = "";

        try {
            JSONObject data = new JSONObject();
            data.put("user", URL_BASE + "account/" + id_user + "/");

            data.put("is_read", true);
            data.put("is_favourite", true);

            initPut(URL_BASE + "notifications/" + id + "/", data);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene el token de un usuario y contraseña
    public static String login(String usuario, String pass){
        String result = "";

        try {
            List<NameValuePair> valores = new ArrayList<NameValuePair>();
            valores.add(new BasicNameValuePair("username", usuario));
            valores.add(new BasicNameValuePair("password", pass));

            initPost(URL_BASE + "api-token-auth/", valores);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //registra un usuario
    public static String register(String username, String password, String zipcode, String promotion_code){
        String result = "";

        try {
            List<NameValuePair> valores = new ArrayList<NameValuePair>();
            valores.add(new BasicNameValuePair("username", username));
            valores.add(new BasicNameValuePair("password", password));
            valores.add(new BasicNameValuePair("zipcode", zipcode));
            // An empty promotion code leaves the field out of the form. A null code throws here,
            // is caught, and makes the method return an empty string.
            if (promotion_code.length()>0)
                valores.add(new BasicNameValuePair("promotion_code", promotion_code));
            initPost(URL_BASE + "api-createuser-auth/", valores);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //registra la fecha del uso de la aplicación de un usuario mediante su cuenta
    public static String setLastUse(long id_user){
        String result = "";

        try {
            List<NameValuePair> valores = new ArrayList<NameValuePair>();
            // The empty list means the POST has no body; the server-side action is chosen only by
            // the URL.
            initPost(URL_BASE + "account/" + id_user + "/set_last_use/", valores);

            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //cambia el password de un usuario mediante su cuenta
    public static String setPassword(long id_user, String password){
        String result = "";

        try {
            JSONObject data = new JSONObject();
            data.put("password", password);
            // Unlike register and login, this sends the password as a JSON body through the
            // JSONObject overload of initPost.
            initPost(URL_BASE + "account/" + id_user + "/set_password/", data);

            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //recuerda la contraseña de un usuario
    public static String rememberPassword(String email){
        String result = "";

        try {
            ArrayList<NameValuePair> valores = new ArrayList<NameValuePair>();
            // The email value is sent under the form key "username".
            valores.add(new BasicNameValuePair("username", email));
            initPost(URL_BASE + "api-remember_password/", valores);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //obtiene los favoritos de un usuario registrado
    public static String favourites(){
        String result = "";

        try {
            initGet(URL_BASE + "favourites/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //añade un favorito a un usuario registrado
    public static String addFavourite(String user, String item){
        String result = "";

        try {
            JSONObject data = new JSONObject();
            // Both values are put into the JSON body unchanged, so the caller must already format
            // them the way the server expects.
            data.put("user", user);
            data.put("item", item);
            initPost(URL_BASE + "favourites/", data);
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

    //borra un favorito de un usuario registrado
    public static String removeFavourite(long id_item){
        String result = "";

        try {
            // A DELETE response may have no entity; in that case call() throws, and this method
            // logs the error and returns an empty string.
            initDelete(URL_BASE + "favourites/" + id_item + "/");
            result = call();

        } catch (Exception ex) {
            Log.v("tag", "Error: " + ex.getMessage());
        }
        return result;
    }

}
