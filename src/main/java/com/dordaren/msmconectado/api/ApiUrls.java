/*
 * Builds the endpoint URLs the app calls. Each getter joins the "msm.server" system property (or a
 * built-in default host) with a fixed script path and query. The getters up to getMultaUrl append
 * the timestamp from getRemoveCache, so repeated requests get distinct URLs and are not served
 * from a cache. The DNI and login getters add no timestamp and fall back to a different default
 * host.
 */
package com.dordaren.msmconectado.api;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ApiUrls {

	private static String getRemoveCache(){

		// Gives 14 digits, month first, down to the second, so two URLs built within the same
		// second carry the same value.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmss");

		Calendar c = Calendar.getInstance();
		Date date = c.getTime();

		// Marca de tiempo que se agrega a las URLs para evitar respuestas cacheadas.
		String dateString = sdf.format(date);

		return dateString;
	}



	public String getCallesUrl(){
		// The property is read on every call, so changing "msm.server" at runtime affects the URLs
		// built afterwards.
		String urlCalles = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=getCallesAndroid&refreshcache="+getRemoveCache().toString();

		return urlCalles;
	}

	public String getMotivosUrl(){
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=getMotivosAndroid&refreshcache="+getRemoveCache().toString();

		return url;
	}

	public String getMotivosMultaUrl(){
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=getMotivosMultaAndroid&refreshcache="+getRemoveCache().toString();

		return url;
	}

	public String getNuevoReclamoUrl(){
		// The timestamp goes in "date" here, in "refreshcache" for the getCalles-style actions,
		// and in "cache" for the estado and multa URLs.
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/nuevoReclamo.php?date="+getRemoveCache().toString();

		return url;
	}

	public String getPrestadorasUrl(){
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=getPrestadorasAndroid&refreshcache="+getRemoveCache().toString();

		return url;
	}

	public String getEstadoReclamoDocumentoUrl(){
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/EstadoReclamoPorNumeroDocumento.php?cache="+getRemoveCache().toString();

		return url;
	}

    public String getEstadoReclamoUrl(){
        String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/EstadoReclamoPorNumero.php?cache="+getRemoveCache().toString();

        return url;
    }

	public String getMultaDocumentoUrl(){
		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=obtenerMultaPorNumeroDocumento&cache="+getRemoveCache().toString();

		return url;
	}

	public String getMultaUrl(){

		String url = System.getProperty("msm.server", "https://www.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=obtenerMultaPorNumero&cache="+getRemoveCache().toString();

		return url;
	}

	public String getConsultarDniUrl(String dni){
		// Appends dni exactly as passed, with no encoding and no timestamp.
		return System.getProperty("msm.server", "https://mobile.city.example") + "/wp-content/themes/city-responsive/api/renaper-vecinos/consultarDNI.php?dni="+dni;
	}

	public String getLoginUrl(){
		// Same script as getConsultarDniUrl, selected by action=login instead of a dni value.
		return System.getProperty("msm.server", "https://mobile.city.example") + "/wp-content/themes/city-responsive/api/renaper-vecinos/consultarDNI.php?action=login";
	}

    public String getDataWithDniUrl(String dni){
        // Targets jsonApi.php on the mobile default host, unlike the other jsonApi getters.
        return System.getProperty("msm.server", "https://mobile.city.example") + "/wp-content/themes/city-responsive/api/jsonApi.php?action=getDataWithDNI&dni="+dni;
    }
}
