/*
 * Builds request URLs for a municipal content server and a separate core service, sends them
 * through one shared Volley RequestQueue, and hands each JSON reply to the rest of the app as a
 * package-scoped broadcast. In that broadcast the action and the extra key are the same name
 * string. Every public load, search or submit method first creates the queue from the given
 * Context if it is missing, then assembles a URL from baseUrl, apiPath, jsonApiUrl, apiQueryUrl()
 * or coreUrl. It passes that URL and a result name to one of five private helpers: GET object or
 * GET array, each with or without a ProgressDialog, or POST object. Array replies whose name
 * contains json_capa_ are written to the capas SharedPreferences instead of being broadcast, and
 * getMapPoints merges those stored layers into one list of points, memoized in cachedLayers. A few
 * methods only return URL strings and send nothing.
 */
package com.dordaren.msmconectado.api2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MunicipalApi
{
	/**
	 * Read from the msm.server system property with a fallback host; the appended slash lets every
	 * caller add paths without a leading one. It is public and non-final, so reassigning it
	 * changes URLs built later by apiQueryUrl and the URL getters, but not jsonApiUrl, which is
	 * fixed when the class initializes.
	 */
	public static String baseUrl = System.getProperty("msm.server", "https://www.municipio.example") + "/";
	/**
	 * Relative path under baseUrl shared by the .php endpoints; it has no leading slash because
	 * baseUrl already ends with one.
	 */
	private static String apiPath = "wp-content/themes/municipio-responsive/api/";

	/**
	 * Single queue for all requests, created by whichever public method runs first; the private
	 * request helpers add to it without a null check, so every public method creates it before
	 * calling them.
	 */
	private static RequestQueue requestQueue;

	/**
	 * Pattern gives the year, the month without padding and a two-digit day; apiQueryUrl formats
	 * the current day with it to derive the apikey parameter.
	 */
	private static DateFormat dayFormat = new SimpleDateFormat("y-M-dd");
	/**
	 * Instant taken once when the class loads; it seeds the initial today and cacheStamp values.
	 */
	private static Date now = Calendar.getInstance().getTime();
	private static String today = dayFormat.format(now);
	private static DateFormat timestampFormat = new SimpleDateFormat("yMddHms");
	/**
	 * Assigned only here, so every URL from apiQueryUrl carries the same cache value for the life
	 * of the process, while the per-call cacheParam strings in other methods change every second.
	 */
	private static String cacheStamp = timestampFormat.format(now);

	/**
	 * Returns the common prefix for server queries: baseUrl, the fixed cache stamp, an apikey
	 * derived from today's date through StringUtils.md5, and an open json= parameter. Callers
	 * append an endpoint and then their own name=value pairs, e.g. adding cursos/all_cursos gives
	 * baseUrl?cache=S&apikey=K&json=cursos/all_cursos.
	 */
	private static String apiQueryUrl()
	{
		// The key follows the current day, also in a process still running after midnight
		today = dayFormat.format(Calendar.getInstance().getTime());
		return baseUrl + "?cache=" + cacheStamp + "&apikey=" + StringUtils.md5(today) + "&json=";
	}

	/**
	 * Static fields initialize in textual order, so baseUrl and apiPath above are already set when
	 * this concatenation runs.
	 */
	private static String jsonApiUrl = baseUrl + apiPath + "jsonApi.php";
	/**
	 * Base for the POST endpoints and loginWithCredentials. It reads the same msm.server property
	 * as baseUrl, so setting that property points both at one host; only the fallbacks differ.
	 */
	private static String coreUrl = System.getProperty("msm.server", "https://core-sem.municipio.example") + "/mobile/";

	/**
	 * Fetches the full course list and broadcasts it as categorias-posts-cursos-y-talleres; the
	 * helper closes the dialog only on error, so after a successful reply the receiver has to
	 * dismiss it.
	 */
	public static void loadCourses(Context context, final ProgressDialog dialog)
	{
		// Repeated in every public method because the private helpers use requestQueue directly
		// and would fail if it were still null.
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		String url = apiQueryUrl() + "cursos/all_cursos";
		Log.e("url",url);
		requestJsonObjectWithDialog(url,"categorias-posts-cursos-y-talleres", context, dialog);
	}

	/**
	 * Fetches the pet finder's lookup data and broadcasts it under datos_buscador, with no dialog.
	 */
	public static void loadPetFinderData(Context context)
	{
		// Per-call cache buster: month, day, four-digit year, then hour, minute and second, so two
		// calls made in different seconds request different URLs.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = baseUrl + apiPath + "datosBuscadorMascotas.php?refrech=" + cacheParam;

		requestJsonObject(serviceUrl,"datos_buscador", context);
	}

	/**
	 * Goes through jsonApiUrl's action parameter rather than apiQueryUrl, so no apikey is sent;
	 * the result name is escuela-enfermeria.
	 */
	public static void loadNursingSchools(Context context, ProgressDialog dialog)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = jsonApiUrl + "?action=escuelasEnfermeria&refreshCache=" + cacheParam;

		requestJsonObjectWithDialog(serviceUrl, "escuela-enfermeria", context, dialog);
	}

	public static void loadSpecialties(Context context)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		// The timestamp is used as both the parameter name and its value, so each second yields a
		// distinct query string; the reply is an array, broadcast as especialidades.
		String serviceUrl = jsonApiUrl + "?action=getEspecialidades&" + cacheParam + "=" + cacheParam;

		requestJsonArray(serviceUrl, "especialidades", context);
	}

	/**
	 * Requests the eventos/all_events list and broadcasts it as eventos-agenda.
	 */
	public static void loadEvents(Context context, int offset, int limit)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "eventos/all_events";

		requestJsonObject(serviceUrl,"eventos-agenda", context);
	}

	/**
	 * Same endpoint and result name as loadEvents, narrowed by the lugar parameter; placeId is
	 * appended without encoding, so it must already be URL-safe.
	 */
	public static void loadEventsByPlace(Context context, String placeId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "eventos/all_events&lugar="+placeId;

		requestJsonObject(serviceUrl,"eventos-agenda", context);
	}

	/**
	 * Encodes the search text and sends it as busqueda_s with empty mes and temas_evento filters.
	 * The separate name eventos-agenda-filtro lets filtered results reach a different receiver
	 * than loadEvents. If encoding fails, the raw text is used.
	 */
	public static void loadFilteredEvents(Context context, String search)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		try {
			search = URLEncoder.encode(search, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String serviceUrl = apiQueryUrl() + "eventos/all_events&mes=&temas_evento=&busqueda_s="+search;

		requestJsonObject(serviceUrl,"eventos-agenda-filtro", context);
	}

	/**
	 * Builds a pet search from paging values and a filter map, appending each optional filter only
	 * when its value is non-empty, and broadcasts the array reply as mascotas. filters must hold
	 * every key read below with a non-null value, since equals is called on each; tipo is always
	 * sent as term. Example: tipo perro, sexo macho, other filters and query empty give
	 * buscarMascotas.php?refresh=T&count=C&page=P&term=perro&sexo=macho.
	 */
	public static void searchPets(Context context, Map<String,String> filters, int resultsPage, int resultsCount, String query)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = baseUrl + apiPath + "buscarMascotas.php?refresh=" + cacheParam + "&count=" + resultsCount;

		serviceUrl += "&page=" + resultsPage;

		// Filter values, unlike the search text, are appended as given without URL encoding.
		serviceUrl += "&term=" + filters.get("tipo");

		try {
			query = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Checked after encoding; an empty query encodes to an empty string, so desc is left out.
		if (!query.equals(""))
			serviceUrl += "&desc=" + query;

		if (!filters.get("raza").equals(""))
			serviceUrl += "&raza=" + filters.get("raza");

		if (!filters.get("especie").equals(""))
			serviceUrl += "&especie=" + filters.get("especie");

		if (!filters.get("color").equals("")) serviceUrl +=
				"&color=" + filters.get("color");

		if (!filters.get("sexo").equals(""))
			serviceUrl += "&sexo=" + filters.get("sexo");

        if (!filters.get("tamano").equals(""))
            serviceUrl += "&tamano=" + filters.get("tamano");

		if (!filters.get("edad").equals(""))
			serviceUrl += "&edad=" + filters.get("edad");

		// The color_ojos map key is sent under the shorter parameter name ojos.
		if (!filters.get("color_ojos").equals(""))
            serviceUrl += "&ojos=" + filters.get("color_ojos");

		requestJsonArray(serviceUrl,"mascotas", context);
	}

	/**
	 * Same datosBuscadorMascotas.php script as loadPetFinderData, but with a cache parameter and a
	 * different result name, mascotasInfo, so each reply reaches its own receiver.
	 */
	public static void loadPetInfo(Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
        String cacheParam = sdf.format(Calendar.getInstance().getTime());
        String serviceUrl = baseUrl + apiPath + "datosBuscadorMascotas.php?cache=" + cacheParam;

		requestJsonObject(serviceUrl,"mascotasInfo", context);
	}

	/**
	 * Asks the posts controller for a nonce for method create_post; the reply is broadcast as
	 * get-nonce.
	 */
	public static void loadNonce(Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_nonce&controller=posts&method=create_post";

		requestJsonObject(serviceUrl,"get-nonce", context);
	}

	/**
	 * The broadcast name is supplied by the caller, so several screens can load single posts
	 * without sharing a receiver; postId is appended unencoded.
	 */
	public static void loadPosts(Context context, String action, String postId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_posts&p=" + postId;

		requestJsonObject(serviceUrl,action, context);
	}

	/**
	 * Loads one entretenimiento post by id and broadcasts it as lugar-entretenimiento.
	 */
	public static void loadEntertainmentPlace(Context context, String placeId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_post&post_type=entretenimiento&post_id=" + placeId;

		requestJsonObject(serviceUrl,"lugar-entretenimiento", context);
	}

	/**
	 * Array reply through the dialog helper; on a NoConnectionError that helper also finishes the
	 * dialog's owner activity.
	 */
	public static void loadConnectPosts(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		String serviceUrl = jsonApiUrl + "?action=getPostsConectarAndroid&refreshCache=" + cacheParam;

		Log.e("url",serviceUrl);

		requestJsonArrayWithDialog(serviceUrl,"categorias-posts-conectar", context, dialog);
	}

	/**
	 * category goes into post_type without encoding; count and page are Integer, so a null value
	 * turns into the text null in the URL.
	 */
	public static void loadPostsByCategory(Context context, String category, Integer count, Integer page, ProgressDialog dialog)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_posts&post_type=" + category + "&count=" + count + "&page=" + page + "&refreshcache=" + cacheParam;

		requestJsonObjectWithDialog(serviceUrl,"posts-categoria", context, dialog);
	}

	/**
	 * Requests the faqs whose _wpcf_belongs_guia-tramite_id meta field equals procedureId, ordered
	 * by id ascending, and broadcasts them as preguntasTramite.
	 */
	public static void loadProcedureQuestions(Context context, String procedureId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_posts&post_type=faqs&meta_key=_wpcf_belongs_guia-tramite_id&meta_value=" + procedureId + "&orderby=id&order=ASC&count=-1";

		requestJsonObject(serviceUrl,"preguntasTramite", context);
	}

	/**
	 * Chooses among three queries. A category with no search lists that category's taxonomy posts,
	 * and a category with a search adds s=. With no category, all faq posts are searched, and an
	 * empty search sends s with no value. All three broadcast as preguntas-y-respuestas, and both
	 * arguments must be non-null.
	 */
	public static void loadFaqs(Context context, String searchTerm, String category)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		try {
			searchTerm = URLEncoder.encode(searchTerm, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String serviceUrl = "";

		if (!category.equals(""))
		{
			if (searchTerm.equals(""))
			{
				serviceUrl = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=categoria-de-faq&slug=" + category + "&count=-1";
			}
			else
			{
				serviceUrl = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=categoria-de-faq&slug=" + category + "&s=" + searchTerm + "&count=-1";
			}
		}
		else
		{
			serviceUrl = apiQueryUrl() + "get_posts&post_type=faq&s=" + searchTerm + "&count=-1";
		}

		requestJsonObject(serviceUrl,"preguntas-y-respuestas", context);
	}

	/**
	 * Reply broadcast as sm-consciente-info; the dialog is handled as in
	 * requestJsonObjectWithDialog.
	 */
	public static void loadSmConscienteInfo(Context context, ProgressDialog dialog)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());

		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = jsonApiUrl + "?action=getSmConscienteInfoAndroid&refreshCache=" + cacheParam;
		requestJsonObjectWithDialog(serviceUrl,"sm-consciente-info", context, dialog);
	}

	/**
	 * termId is part of the broadcast name, e.g. termId 15 gives areas-de-hacienda-15-ok, so a
	 * receiver listens for the specific term it asked for.
	 */
	public static void loadAreasDeHacienda(String termId, Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "custom/get_terms&term_id=" + termId + "&taxonomy=areas-de-hacienda";

		requestJsonObjectWithDialog(serviceUrl, "areas-de-hacienda-" + termId + "-ok", context, dialog);
	}

	/**
	 * Only builds the upload address; nothing in this class sends to it.
	 */
	public static String getPetPhotoUploadUrl()
	{
		return baseUrl + "wp-content/themes/municipio-responsive/api/uploadFotosMascotas.php?device=android";
	}

	/**
	 * Only returns the address, spelling out apiPath's text literally instead of using the field.
	 */
	public static String getAndroidSubmitUrl()
	{
		return baseUrl + "wp-content/themes/municipio-responsive/api/submitFromAndroid.php";
	}

	/**
	 * loadPhones and loadPhoneListNoDialog request the same telefonos.php URL and both broadcast
	 * as telefonos; they differ only in whether a ProgressDialog is dismissed on error.
	 */
	public static void loadPhones(Context context, ProgressDialog dialog)
	{
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
        String cacheParam = sdf.format(Calendar.getInstance().getTime());
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		String serviceUrl = baseUrl + apiPath + "telefonos.php?refresh_cache=" + cacheParam;

		requestJsonObjectWithDialog(serviceUrl,"telefonos", context, dialog);
	}

	public static void loadPhoneListNoDialog(Context context)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		String serviceUrl = baseUrl + apiPath + "telefonos.php?refresh_cache=" + cacheParam;

		requestJsonObject(serviceUrl,"telefonos", context);
	}

	/**
	 * Array reply from the obtenerInfoSecretarias action, broadcast as telefonos-municipio.
	 */
	public static void loadMunicipalSecretaries(Context context)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		String serviceUrl = jsonApiUrl + "?action=obtenerInfoSecretarias&refreshCache=" + cacheParam;

		requestJsonArray(serviceUrl,"telefonos-municipio", context);
	}

	/**
	 * The broadcast name is the taxonomy plus -ok, e.g. areas-tramites gives areas-tramites-ok.
	 * This URL carries two cache values: the fixed one from apiQueryUrl and this per-call one.
	 */
	public static void loadTaxonomyIndex(String taxonomy, Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
        String cacheParam = sdf.format(Calendar.getInstance().getTime());

		String serviceUrl = apiQueryUrl() + "custom/get_taxonomy_index&taxonomy=" + taxonomy + "&hide_empty=1&cache=" + cacheParam;

		requestJsonObject(serviceUrl, taxonomy + "-ok", context);
	}

	/**
	 * Lists the tips term of the areas-sm-consciente taxonomy and broadcasts it as tips-ok.
	 */
	public static void loadTips(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=areas-sm-consciente&slug=tips&count=-1";

		requestJsonObjectWithDialog(serviceUrl, "tips-ok", context, dialog);
	}

	/**
	 * Lists the cuida-a-tu-mascota term of the mascotas taxonomy; the result name cuida-tu-mascota
	 * differs from the slug.
	 */
	public static void loadPetCareTips(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=mascotas&slug=cuida-a-tu-mascota&count=-1";

		requestJsonObjectWithDialog(serviceUrl, "cuida-tu-mascota", context, dialog);
	}

	/**
	 * Directory URL ending in a slash, ready for a file name to be appended.
	 */
	public static String getPetImageBaseUrl()
	{
		return baseUrl + "wp-content/uploads/mascotas/";
	}

	public static String getClaimImageBaseUrl()
	{
		return baseUrl + "wp-content/themes/municipio-responsive/images/reclamos/";
	}

	/**
	 * Appends each key of parameters as key=value, with & between pairs and none before the first,
	 * so url should already end with ? as the coreUrl callers arrange. Values are URL-encoded,
	 * keys are not, and order follows JSONObject.keys(). Example: base login? with a = "x y" and b
	 * = "1" gives login?a=x+y&b=1. An empty object returns url unchanged.
	 */
	public static String buildQueryString(String url, JSONObject parameters) throws JSONException {
		Iterator parameterKeys = parameters.keys();
		String serviceUrl = url;
		Boolean isFirstParameter = true;
		while (parameterKeys.hasNext()) {
			String key = (String) parameterKeys.next();
			if (isFirstParameter)
				isFirstParameter = false;
			else
				serviceUrl +="&";

			try {
				serviceUrl += key + "=" + java.net.URLEncoder.encode(parameters.getString(key), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return serviceUrl;
	}

	/**
	 * Maps place type codes 0 to 4 to tipo-de-lugar slugs and returns the query URL without
	 * sending it; any other value leaves the slug empty. placeType must not be null, since the
	 * switch unboxes it.
	 */
	public static String getPlaceTypeUrl(Integer placeType)
	{
		String typeSlug = "";
		switch (placeType)
		{
			case 0: typeSlug = "teatros"; break;
			case 1: typeSlug = "centros-culturales"; break;
			case 2: typeSlug = "biblioteca-municipal"; break;
			case 3: typeSlug = "escuelas-de-arte"; break;
			case 4: typeSlug = "exposiciones-y-eventos"; break;
		}
		String url = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=tipo-de-lugar&slug=" + typeSlug + "&count=-1&orderby=date&order=ASC";

		return url;
	}

	/**
	 * Site-wide search over the fixed list of post types, ordered by type; only the query is
	 * encoded, and the reply is broadcast as busqueda-listado.
	 */
	public static void searchPosts(Context context, String query, Integer count, Integer page)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		try {
			query = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String postTypes = "cultura,deporte,desarrollo-social,faq,gestion-publica,guia-tramite,inspector,obras,prensa,salud,secretaria-gobierno,seguridad,sm-consciente";
		String url = apiQueryUrl() + "get_posts&post_type=" + postTypes + "&count=" + count + "&page=" + page + "&s=" + query + "&orderby=type&order=ASC";

		requestJsonObject(url, "busqueda-listado", context);
	}

	public static String getNewPetUrl()
	{
		return baseUrl + apiPath + "nuevaMascota.php";
	}

	/**
	 * month and topicId values containing a space are cleared, so mes= or temas_cursos= goes out
	 * empty. search is encoded and added as busqueda_s only when non-empty. Broadcast under the
	 * same name as loadCourses, so one receiver handles both.
	 */
	public static void loadCoursesFiltered(Context context, String month, String topicId, String search, final ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		if (month.contains(" "))
			month = "";

		if (topicId.contains(" "))
			topicId = "";

		String encodedSearch = search;

		try {
			encodedSearch = URLEncoder.encode(search, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = apiQueryUrl() + "cursos/all_cursos&mes=" + month + "&temas_cursos=" + topicId;

		if (encodedSearch != null && !encodedSearch.isEmpty())
			url += "&busqueda_s=" + encodedSearch;

		Log.e("url",url);

		requestJsonObjectWithDialog(url,"categorias-posts-cursos-y-talleres", context, dialog);
	}

	/**
	 * Asks for posts of any type with meta_key link_del_video_en_home, an empty meta_value and
	 * meta_compare != sent unencoded, paged by count and page; broadcast as videos-conectar.
	 */
	public static void loadVideos(Context context, Integer count, final Integer page, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_posts&post_type=any&meta_key=link_del_video_en_home&meta_value=&meta_compare=!=&count=" + count + "&page=" + page;

		requestJsonObjectWithDialog(serviceUrl, "videos-conectar", context, dialog);
	}

	/**
	 * POSTs to the core cancelarTransaccionDecidir endpoint with every parameter in the query
	 * string and an empty body, and broadcasts the reply under the endpoint name. If building the
	 * URL throws JSONException, nothing is sent.
	 */
	public static void cancelDecidirTransaction(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "cancelarTransaccionDecidir";
		// This local baseUrl shadows the static field and is built on coreUrl, ending in ? for
		// buildQueryString.
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the videos term of areas-sm-consciente, broadcast as videos-sm-consciente-ok.
	 */
	public static void loadSmConscienteVideos(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=areas-sm-consciente&slug=videos&count=-1";

		requestJsonObjectWithDialog(serviceUrl, "videos-sm-consciente-ok", context, dialog);
	}

	/**
	 * Same POST pattern as cancelDecidirTransaction; the endpoint and the result name are both
	 * changePassword.
	 */
	public static void changePassword(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "changePassword";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same POST pattern; the endpoint and the result name are both iniciarEstacionamiento.
	 */
	public static void startParking(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "iniciarEstacionamiento";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads through the POST helper as well; the endpoint and the result name are both
	 * comerciosAdheridos.
	 */
	public static void loadAdheredStores(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "comerciosAdheridos";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same POST pattern; the endpoint and the result name are both iniciarTransaccionDecidir.
	 */
	public static void startDecidirTransaction(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "iniciarTransaccionDecidir";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new array holding array1's elements followed by array2's, leaving both inputs
	 * unmodified; two empty inputs give an empty result.
	 */
	private static JSONArray concatArrays(JSONArray array1, JSONArray array2) throws JSONException {
		JSONArray array = new JSONArray();

		for (int iter1 = 0; iter1 < array1.length(); iter1++) {
			array.put(array1.get(iter1));
		}
		for (int iter2 = 0; iter2 < array2.length(); iter2++) {
			array.put(array2.get(iter2));
		}
		return array;
	}

	/**
	 * Returns null for empty or malformed input, and url must be non-null. The path and query from
	 * getFile are kept while the original scheme and host are dropped.
	 */
	public static String normalizeUrl(String url)
	{
		if (url.equals("")) return null;

		try {
			URL myUrl = new URL(url);
			// Rebuild the address on baseUrl; a missing port shows up as "/-1/" and is removed
			url = new URL(baseUrl + myUrl.getPort() + myUrl.getFile()).toString();
			url = url.replace("/-1/","/");
			return url;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts to consultarEstado but broadcasts under semEstado, so here the receiver's action
	 * differs from the endpoint name, unlike the other POST methods.
	 */
	public static void queryStatus(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "semEstado";
		String baseUrl = coreUrl + "consultarEstado?";
		try {
			String url = buildQueryString(baseUrl, parameters);

			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encodes both credentials and sends them as query parameters to the login action of
	 * jsonApiUrl; the reply is broadcast as login, and if encoding fails nothing is sent.
	 */
	public static void login(Context context, String username, String password)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		try {
			String encodedUsername = URLEncoder.encode(username, "utf-8");
			String encodedPassword = URLEncoder.encode(password, "utf-8");

			String serviceUrl = jsonApiUrl + "?action=login&user=" + encodedUsername + "&pass=" + encodedPassword;
			requestJsonObject(serviceUrl,"login", context);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET for a JSON array without a dialog. On error, only a missing connection with no response
	 * shows a toast; timeouts and server errors end without any notice.
	 */
	private static void requestJsonArray(String url, final String name, final Context context)
	{
		final String serviceUrl = url;

		Request<JSONArray> request = new JsonArrayRequest(serviceUrl, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray result) {

				// Layer downloads from loadLayer are stored as text in the capas preferences under
				// their full name, where getMapPoints reads them, and are never broadcast; every
				// other name is broadcast.
				if (name.contains("json_capa_"))
				{
					SharedPreferences settings = context.getSharedPreferences("capas", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// apply updates the shared in-memory preferences at once and writes to disk in
					// the background.
					editor.putString(name, result.toString()).apply();
				}
				else
					broadcastArray(context, name, result);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				// networkResponse is null when no HTTP reply arrived; comparing classes exactly
				// limits the toast to NoConnectionError itself, not its subclasses.
				if (error.networkResponse == null && error.getClass().equals(NoConnectionError.class))
				{
					Toast.makeText(context,"En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
				}
			}
		}) {
			@Override
			public Priority getPriority()
			{
				// IMMEDIATE makes the queue dispatch this request ahead of lower-priority requests
				// still waiting.
				return Priority.IMMEDIATE;
			}
		};
		// 30000 ms initial timeout, one retry, multiplier 1.0: Volley adds timeout times
		// multiplier after a failure, so the retry waits up to 60000 ms, for at most two attempts.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Sends the usuario value as the celular parameter and password as password to coreUrl's login
	 * by POST with an empty body, broadcast as semLogin. A missing key throws JSONException and an
	 * encoding failure skips the send; both are only logged.
	 */
	public static void loginWithCredentials(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String baseUrl = coreUrl + "login";

		try {
			try {
				String username = java.net.URLEncoder.encode(parameters.getString("usuario"), "utf-8");
				String password = java.net.URLEncoder.encode(parameters.getString("password"), "utf-8");
				String url_formatted = baseUrl + "?" + "celular=" + username + "&password=" + password;
				postJsonObject(url_formatted, "semLogin", context);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Array counterpart of requestJsonObjectWithDialog, with the same store-or-broadcast rule as
	 * requestJsonArray. A successful reply leaves the dialog open for the receiver to close.
	 */
	private static void requestJsonArrayWithDialog(String url, final String name, final Context context, final ProgressDialog dialog)
	{
		final String serviceUrl = url;

		Request<JSONArray> request = new JsonArrayRequest(serviceUrl, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray result) {

				if (name.contains("json_capa_"))
				{
					SharedPreferences settings = context.getSharedPreferences("capas", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(name, result.toString()).apply();
				}
				else
					broadcastArray(context, name, result);

			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				// Dismissed on every error, before the connection check, so a server error or
				// timeout also removes the spinner while keeping the screen open.
				dialog.dismiss();
				Log.e("doJSONObjectRequest", error.getClass().toString());
				if (error.networkResponse == null && error.getClass().equals(NoConnectionError.class))
				{
					Toast.makeText(context,"En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
					// getOwnerActivity() is null unless the dialog has an owner activity, so
					// callers must supply one that does.
					dialog.getOwnerActivity().finish();
				}
			}
		}) {
			@Override
			public Priority getPriority()
			{
				return Priority.IMMEDIATE;
			}
		};
		// Same retry policy as requestJsonArray: up to two attempts, the second with a doubled
		// timeout.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Daily alerts from alertasDelDia.php, broadcast as alertas-del-dia.
	 */
	public static void loadDailyAlerts(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		String serviceUrl = baseUrl + apiPath + "alertasDelDia.php?cache=" + cacheParam;

		requestJsonObjectWithDialog(serviceUrl,"alertas-del-dia", context, dialog);
	}

	/**
	 * POST with a null body, so all data travels in the URL's query string. Success always
	 * broadcasts the object under name; errors show the connection toast only when no response
	 * arrived.
	 */
	private static void postJsonObject(String url, final String name, final Context context)
	{
		final String serviceUrl = url;
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, serviceUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				// Query parameters may carry credentials, so only the path is logged
				Log.e("JSONObjectR serviceUrl", serviceUrl.split("\\?")[0]);
				Log.e("JSONObjectRequest", result.toString());
				broadcastObject(context, name, result);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("doJSONObjectRequest", error.getClass().toString());
				if (error.networkResponse == null && error.getClass().equals(NoConnectionError.class))
					Toast.makeText(context,"En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Priority getPriority()
			{
				return Priority.IMMEDIATE;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Lists the inspectors of one area-de-inspeccion slug ordered by title, adding s= only for a
	 * non-empty encoded query; broadcast as obtenerInspectores. areaSlug is appended unencoded.
	 */
	public static void loadInspectors(final String areaSlug, String query, final Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		try {
			query = URLEncoder.encode(query, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=area-de-inspeccion&slug=" + areaSlug + "&count=-1&orderby=title&order=ASC";

		if (!query.equals("") )
			url += "&s=" + query;

		requestJsonObject(url, "obtenerInspectores", context);
	}

	/**
	 * GET for a JSON object without a dialog, the path most load methods use; the reply is always
	 * broadcast, whatever the name, and never stored.
	 */
	private static void requestJsonObject(String url, final String name, final Context context)
	{
		final String serviceUrl = url;
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, serviceUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				// Query parameters may carry credentials, so only the path is logged
				Log.e("JSONObjectR serviceUrl", serviceUrl.split("\\?")[0]);
				Log.e("JSONObjectRequest", result.toString());

				broadcastObject(context, name, result);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("doJSONObjectRequest", error.getClass().toString());
				if (error.networkResponse == null && error.getClass().equals(NoConnectionError.class))
				{
					Toast.makeText(context,"En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();

				}
			}
		}) {
			@Override
			public Priority getPriority()
			{
				return Priority.IMMEDIATE;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Same URL as loadEventsByPlace, but the name includes placeId, e.g. place 7 gives
	 * proximos-eventos-7, so replies for different places reach separate receivers.
	 */
	public static void loadUpcomingEvents(Context context, String placeId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "eventos/all_events&lugar=" + placeId;

		requestJsonObject(serviceUrl, "proximos-eventos-" + placeId, context);
	}

	/**
	 * GET for an object with a ProgressDialog. Success logs and broadcasts without touching the
	 * dialog. Any error dismisses it, and a NoConnectionError with no response also shows a toast
	 * and finishes the dialog's owner activity.
	 */
	private static void requestJsonObjectWithDialog(String url, final String name, final Context context, final ProgressDialog dialog)
	{
		final String serviceUrl = url;
		Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, serviceUrl, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				Log.e("JSONObjectR serviceUrl", serviceUrl);
				Log.e("JSONObjectRequest", result.toString());

				broadcastObject(context, name, result);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				Log.e("doJSONObjectRequest", error.getClass().toString());
				if (error.networkResponse == null && error.getClass().equals(NoConnectionError.class))
				{
					Toast.makeText(context,"En este momento no pudimos conectarnos con el servidor, intente más tarde.", Toast.LENGTH_LONG).show();
					dialog.getOwnerActivity().finish();
				}
			}
		}) {
			@Override
			public Priority getPriority()
			{
				return Priority.IMMEDIATE;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		requestQueue.add(request);
	}

	/**
	 * Filters tasa-municipal posts by the device's calendar year, read at call time, and
	 * broadcasts them as tasas.
	 */
	public static void loadTaxes(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		long year = Calendar.getInstance().get(Calendar.YEAR);
		String serviceUrl = apiQueryUrl() + "get_posts&count=-1&post_type=tasa-municipal&year=" + String.valueOf(year);

		requestJsonObjectWithDialog(serviceUrl, "tasas", context, dialog);
	}

	/**
	 * Same POST pattern; the endpoint and the result name are both finalizarEstacionamiento.
	 */
	public static void finishParking(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "finalizarEstacionamiento";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a procedures query from four selectors and a search. Each selector's prompt text is
	 * stripped, null becomes empty and the search is trimmed; everything but category is then
	 * encoded. A non-empty category selects the areas-tramites taxonomy query by id, adding each
	 * non-empty custom field; otherwise all guia-tramite posts are requested. The search is added
	 * as s= in both cases.
	 */
	public static void loadProcedures(Context context, String category, String secretary, String subSecretary, String direction, String searchQuery, final ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		category = category != null ? category.replace("Seleccione una categoría","") : "";
		secretary = secretary != null ? secretary.replace("Seleccione una Secretaría","") : "";
		subSecretary = subSecretary != null ? subSecretary.replace("Seleccione una Subsecretaría","") : "";
		direction = direction != null ? direction.replace("Seleccione una Direccion","") : "";
		searchQuery = searchQuery != null ? searchQuery.trim() : "";

		try {
			secretary = URLEncoder.encode(secretary, "utf-8");
			subSecretary = URLEncoder.encode(subSecretary, "utf-8");
			direction = URLEncoder.encode(direction, "utf-8");
			searchQuery = URLEncoder.encode(searchQuery, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String filters = category + secretary + subSecretary + direction + searchQuery;
		filters = filters == null ? "" : filters;

		String url = apiQueryUrl();

		// filters contains category, so this test comes down to category being non-empty. Example:
		// category 12 with only direction X set gives
		// get_taxonomy_posts&taxonomy=areas-tramites&id=12&count=-1&custom_fields[direccion_tramite]=X.
		if (!filters.equals("") && !category.equals("")) {

			if (!category.equals(""))
			{
				url += "custom/get_taxonomy_posts&taxonomy=areas-tramites&id=" + category + "&count=-1";

				if (!secretary.equals(""))
					url +="&custom_fields[secretaria_tramite]=" + secretary;

				if (!subSecretary.equals(""))
					url +="&custom_fields[subsecretaria_tramite]=" + subSecretary;

				if (!direction.equals(""))
					url +="&custom_fields[direccion_tramite]=" + direction;
			}
		}
		else
		{
			url += "get_posts&post_type=guia-tramite&count=-1";
		}

		if (!searchQuery.equals(""))
			url +="&s=" + searchQuery;

		requestJsonObjectWithDialog(url, "obtenerTramites", context, dialog);
	}

	/**
	 * parameters is appended raw after json=, so it must itself supply the endpoint and any
	 * encoded name=value pairs; the reply is broadcast as nuevo-inscripto.
	 */
	public static void submitEnrollment(Context context, String parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		String url = apiQueryUrl() + parameters;
		requestJsonObject(url,"nuevo-inscripto", context);
	}

	/**
	 * userLogin and petId are appended unencoded; the reply is broadcast as recuperar_mascota.
	 */
	public static void recoverPet(Context context, String userLogin, String petId)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		String serviceUrl = baseUrl + apiPath + "recuperarMascota.php?id_user=" + userLogin + "&id_mascota=" + petId + "&refresh_cache=" + cacheParam;

		requestJsonObject(serviceUrl,"recuperar_mascota", context);
	}

	/**
	 * Requests the getApiKey action with no cache parameter and broadcasts the reply as api-key.
	 */
	public static void loadApiKey(Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String url = jsonApiUrl + "?action=getApiKey";

		requestJsonObject(url,"api-key", context);
	}

	/**
	 * email is encoded before use, and the raw text is sent if encoding fails; the reply is
	 * broadcast as recuperarPass.
	 */
	public static void recoverPassword(Context context, String email)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		try {
			email = URLEncoder.encode(email, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = baseUrl + apiPath + "recuperarPass.php?email=" + email;

		requestJsonObject(url,"recuperarPass", context);
	}

	/**
	 * Pet vaccination calendar through jsonApiUrl, broadcast as calendario-mascotas;
	 * loadVaccinationSchedule uses another source and name.
	 */
	public static void loadVaccinationCalendar(Context context, ProgressDialog dialog)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String url = jsonApiUrl + "?action=getCalendarioVacunacionMascotas&refreshCache=" + cacheParam;

		requestJsonObjectWithDialog(url, "calendario-mascotas", context, dialog);
	}

	/**
	 * The imei parameter is a new random UUID on every call. The cache value is the current time
	 * in whole seconds, used as both name and value. regId and email are appended unencoded, and
	 * the reply is broadcast as registrarMiGCM.
	 */
	public static void registerGcm(Context context, String regId, String email)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String imei = UUID.randomUUID().toString();
		String cacheParam = Long.valueOf(System.currentTimeMillis() / 1000).toString();
		String serviceUrl = baseUrl + apiPath + "gcmRegisterID.php?regID=" + regId + "&email=" + email + "&imei=" + imei + "&" + cacheParam + "=" + cacheParam;

		requestJsonObject(serviceUrl, "registrarMiGCM", context);
	}

	/**
	 * Lists calendario-vacunas posts and broadcasts them as calendario-vacunacion.
	 */
	public static void loadVaccinationSchedule(Context context, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "get_posts&post_type=calendario-vacunas";

		requestJsonObjectWithDialog(serviceUrl, "calendario-vacunacion", context, dialog);
	}

	/**
	 * Same as registerGcm plus a coordinates parameter taken from location as given; both methods
	 * broadcast as registrarMiGCM, so one receiver serves both.
	 */
	public static void registerGcmWithLocation(Context context, String regId, String email, String location)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String imei = UUID.randomUUID().toString();
		String cacheParam = Long.valueOf(System.currentTimeMillis() / 1000).toString();
		String serviceUrl = baseUrl + apiPath + "gcmRegisterID.php?regID=" + regId + "&email=" + email + "&imei=" + imei + "&coordinates=" + location + "&" + cacheParam + "=" + cacheParam;

		requestJsonObject(serviceUrl, "registrarMiGCM", context);
	}

	/**
	 * Paged campanas term of the mascotas taxonomy, with a per-call cache value, broadcast as
	 * campanas-mascota.
	 */
	public static void loadPetCampaigns(Context context, Integer count, Integer page, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		String url = apiQueryUrl() + "custom/get_taxonomy_posts&taxonomy=mascotas&slug=campanas&count=" + count + "&page=" + page + "&cache=" + cacheParam;

		requestJsonObjectWithDialog(url, "campanas-mascota", context, dialog);
	}

	/**
	 * Reads nya, tel, email, user and pass from parameters, encodes them and sends them as nombre,
	 * tel, email, usuario and pass. A missing key makes getString throw JSONException, so nothing
	 * is sent and the error is only logged. The reply is broadcast as registrar.
	 */
	public static void registerUser(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);

		try {
			String url = "registrarUsuario.php?nombre=";
			try {
				String name = URLEncoder.encode(parameters.getString("nya"), "utf-8");
				String phone = URLEncoder.encode(parameters.getString("tel"), "utf-8");
				String email = URLEncoder.encode(parameters.getString("email"), "utf-8");
				String user = URLEncoder.encode(parameters.getString("user"),"utf-8");
				String pass = URLEncoder.encode(parameters.getString("pass"),"utf-8");

				url = apiPath + url + name + "&tel=" + phone + "&email=" + email + "&usuario=" + user + "&pass=" + pass;
				url = baseUrl + url;
				requestJsonObject(url, "registrar", context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a fixed events query string and broadcasts the reply as posts-campanas.
	 */
	public static void loadCampaignPosts(Context context, Integer count, Integer page, ProgressDialog dialog)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String url = apiQueryUrl() + "eventos/all_events&mes=&temas_evento=427=&busqueda_s";

		requestJsonObjectWithDialog(url, "posts-campanas", context, dialog);
	}

	/**
	 * setPackage limits delivery to receivers in this app's own package. The array travels as its
	 * JSON text, so a receiver must parse it back.
	 */
	private static void broadcastArray(Context context, String name, JSONArray result)
	{
		Intent intent = new Intent();
		intent.setAction(name);
		intent.setPackage(context.getPackageName());
		intent.putExtra(name, result.toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Downloads one map layer. The name json_capa_ plus slug makes requestJsonArray store it in
	 * the capas preferences instead of broadcasting. getMapPoints reads nine specific slugs, e.g.
	 * farmacia is stored as json_capa_farmacia.
	 */
	public static void loadLayer(Context context, String layerSlug)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");
		String cacheParam = sdf.format(Calendar.getInstance().getTime());
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String url = jsonApiUrl + "?action=getCapa&capa=" + layerSlug + "&" + cacheParam + "=" + cacheParam;

		requestJsonArray(url, "json_capa_" + layerSlug, context);
	}

	/**
	 * Object counterpart of broadcastArray, with the same action, extra key and package rules.
	 */
	private static void broadcastObject(Context context, String name, JSONObject result)
	{
		Intent intent = new Intent();
		intent.setAction(name);
		intent.setPackage(context.getPackageName());
		intent.putExtra(name, result.toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Merges the nine stored layers in a fixed order, keeps the entries that have numeric lat and
	 * lng, and returns the list as JSON text. Once cachedLayers is set, it is returned on every
	 * later call for the life of the process, so newer layer downloads do not change the result.
	 */
	public static String getMapPoints(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("capas", Context.MODE_PRIVATE);

		if (cachedLayers != null)
			return cachedLayers.toString();

		JSONArray array = new JSONArray();
		JSONArray result = new JSONArray();

		try {
			array = concatArrays(new JSONArray(), new JSONArray(prefs.getString("json_capa_alerta","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_cultura","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_puntosverdes","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_transporte","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_punto-wifi","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_entretenimiento","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_farmacia","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_centro-de-salud","[]")));
			array = concatArrays(array, new JSONArray(prefs.getString("json_capa_mascotas","[]")));

			// Keep only the points that carry coordinates
			for(int i = 0 ; i < array.length() ; i++) {
				// Each element is parsed again as an object. An element that is not a JSON object
				// throws here, outside the inner try, so the outer catch makes the whole call
				// return an empty array.
				JSONObject object = new JSONObject(array.get(i).toString());

				try {
					// getDouble throws for a missing or non-numeric field, so such a point is
					// dropped by the catch below and the loop goes on to the next one.
					Double lat = object.getDouble("lat");
					Double lng = object.getDouble("lng");

					if (lat != null && lng != null)
						result.put(object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Kept for later calls once all nine layers are in; a layer not downloaded yet adds no points
			if (prefs.getAll().size() == 9)
				cachedLayers = result;
			return result.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray().toString();
	}

	/**
	 * Same POST pattern; the endpoint and the result name are both
	 * consultarUltimaTransaccionDecidir.
	 */
	public static void checkLastDecidirTransaction(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "consultarUltimaTransaccionDecidir";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);
			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Memoized merge for getMapPoints; it is set only there, and only when the capas preferences
	 * hold exactly nine keys.
	 */
	private static JSONArray cachedLayers;

	/**
	 * Index of categoria-de-faq terms, broadcast as categorias-faq.
	 */
	public static void loadFaqCategories(Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String serviceUrl = apiQueryUrl() + "custom/get_taxonomy_index&taxonomy=categoria-de-faq&count=-1";

		requestJsonObject(serviceUrl,"categorias-faq", context);
	}

	/**
	 * Same POST pattern; the endpoint and the result name are both ultimasTransacciones.
	 */
	public static void loadRecentTransactions(Context context, JSONObject parameters)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String postAction = "ultimasTransacciones";
		String baseUrl = coreUrl + postAction + "?";

		try {
			String url = buildQueryString(baseUrl, parameters);

			postJsonObject(url, postAction, context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests cursos/getCombos through apiQueryUrl and broadcasts the reply as cursos-combos.
	 */
	public static void loadCourseCombos(Context context)
	{
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
		String url = apiQueryUrl() + "cursos/getCombos";

		requestJsonObject(url, "cursos-combos", context);
	}
}
