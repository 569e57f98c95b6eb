/*
 * Wraps the appointment web services. Each public method builds a request URL (or a POST form)
 * from its arguments and sends it through the shared Volley queue. The outcome is reported as an
 * app-local broadcast whose action and extra key are both the filter string passed along. GET
 * replies are XML: they are parsed into a DOM and turned into a JSONObject by xmlToJson before
 * broadcasting, while POST replies are parsed directly as JSON. Callers learn results only by
 * registering receivers for those filter strings; no method returns data.
 */
package com.dordaren.msmconectado.api2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.dordaren.msmconectado.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static, so every caller shares the one queue and the two base URLs.
 */
public class AppointmentApi {

    /**
     * The host comes from the msm.server system property when it is set, otherwise from a fixed
     * default. The operation path follows, and each GET method appends its operation name and
     * query.
     */
    private static String wsBaseUrl = System.getProperty("msm.server", "https://appointments.municipality.example") + "/ws-salud/wsturnos.asmx";
    /**
     * Reads the same property but has a different fallback host. Only the two POST methods use it.
     */
    private static String onlineApiUrl = System.getProperty("msm.server", "https://www.municipality.example") + "/turnos-online-api/index.php";

    /**
     * Every public method creates this once, if it is still null, before sending, and the private
     * senders use it without creating it, so they must only be reached through a public method.
     */
    private static RequestQueue requestQueue;

    public static void getSpecialties(Context context, String patientCode) {
        // The queue is built from the first caller's context; later calls reuse it whatever
        // context they pass.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerEspecialidades";
        serviceUrl += "?CodigoPaciente="+patientCode;
        // The reply arrives as a broadcast with action especialidades_turnosonline, carrying the
        // converted JSON as a string extra under that same key.
        sendRequest(serviceUrl, "especialidades_turnosonline", context);
    }

    public static void getActiveProfessionals(Context context, String name){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Each ", " becomes a space before encoding, so "A, B" is sent as "A+B".
        try {
            name = URLEncoder.encode(name.replace(", ", " "), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String serviceUrl = wsBaseUrl + "/ObtenerProfesionalesActivos";
        serviceUrl += "?Profesional="+name;
        // Uses the same filter as getProfessionals, so a single receiver gets the results of both
        // lookups.
        sendRequest(serviceUrl, "especialistas_turnosonline", context);
    }

    /**
     * Both codes are appended to the query as given.
     */
    public static void getProfessionals(Context context, String especialidadCode, String ubicacionCode) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerProfesionales";
        serviceUrl += "?CodigoEspecialidad="+especialidadCode+"&CodigoUbicacion="+ubicacionCode;
        Log.e("serviceURL", serviceUrl);
        sendRequest(serviceUrl, "especialistas_turnosonline", context);
    }

    public static void getLocationsBySpecialty(Context context, String especialidadCode) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerUbicaciones";
        serviceUrl += "?CodigoEspecialidad="+especialidadCode;
        sendRequest(serviceUrl, "ubicaciones_especialidad_turnosonline", context);
    }

    /**
     * Broadcasts on ubicaciones_turnosonline, which differs from the filter used by
     * getLocationsBySpecialty.
     */
    public static void getProfessionalLocations(Context context, String profesionalCode){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerUbicacionesProfesional";
        serviceUrl += "?CodigoProfesional="+profesionalCode;
        sendRequest(serviceUrl, "ubicaciones_turnosonline", context);
    }

    /**
     * params must hold CodigoProfesional, CodigoEspecialidad and CodigoUbicacion. A missing key
     * throws before sending, so no request and no broadcast happen.
     */
    public static void requestAvailableAppointments(Context context, JSONObject params){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerTurnosDisponibles";
        try {
            // FechaDesde is today's date on the device, in yyyy-MM-dd form, so only slots from
            // today on are asked for.
            serviceUrl += "?CodigoProfesional="+params.getString("CodigoProfesional")+
                    "&CodigoEspecialidad="+params.getString("CodigoEspecialidad")+
                    "&CodigoUbicacion="+params.getString("CodigoUbicacion")+
                    "&FechaDesde="+(new SimpleDateFormat("yyyy-MM-dd")).format(Calendar.getInstance().getTime());
            Log.e("serviceURL", serviceUrl);
            // The params object is handed on and comes back in the broadcast's returnValue extra
            // next to the reply.
            sendRequestWithParams(serviceUrl, "resolicitar_turnosonline", context, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getPatientAppointments(Context context, String patientCode){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerTurnosPaciente";
        serviceUrl += "?CodigoPaciente="+patientCode;
        sendRequest(serviceUrl, "mis_turnos_turnosonline", context);
    }

    /**
     * Each code is read from its own JSON object, and mes and año are appended unchanged.
     */
    public static void getAvailableDates(Context context, JSONObject especialista, JSONObject especialidad, JSONObject ubicacion, String mes, String año) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerFechasDisponibles";
        try {
            serviceUrl += "?CodigoProfesional="+especialista.getString("CodigoProfesional")+
                    "&CodigoEspecialidad="+especialidad.getString("CodigoEspecialidad")+
                    "&CodigoUbicacion="+ubicacion.getString("CodigoUbicacion")+
                    "&Mes="+mes+
                    "&Año="+año;
            Log.e("SU", serviceUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line runs even when the try block threw. In that case the query was never appended,
        // and the request goes to the bare operation URL.
        sendRequest(serviceUrl, "fechas_disponibles_turnosonline", context);
    }

    /**
     * The fecha value is appended exactly as passed; no date formatting happens here.
     */
    public static void getAvailableTimes(Context context, JSONObject especialista, JSONObject especialidad, JSONObject ubicacion, String fecha){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerTurnosDisponiblesFecha";
        try {
            serviceUrl += "?CodigoProfesional="+especialista.getString("CodigoProfesional")+
                    "&CodigoEspecialidad="+especialidad.getString("CodigoEspecialidad")+
                    "&CodigoUbicacion="+ubicacion.getString("CodigoUbicacion")+
                    "&Fecha="+fecha;
            Log.e("SU", serviceUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // As in getAvailableDates, a missing key still sends the request, without a query.
        sendRequest(serviceUrl, "fecha_horas_disponibles_turnosonline", context);
    }

    /**
     * Both identifiers go into the query unchanged. The service's answer is broadcast on
     * cancelar_turnosonline.
     */
    public static void cancelAppointment(Context context, String codigoTurno, String anoTurno){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/CancelarTurno";
        serviceUrl += "?CodigoTurno="+codigoTurno+"&AnoTurno="+anoTurno;
        sendRequest(serviceUrl, "cancelar_turnosonline", context);
    }

    /**
     * Every key in params becomes a form field. The button is disabled once the request is queued
     * and enabled again when the reply or an error arrives (see sendPostRequest).
     */
    public static void saveAppointment(Context context, JSONObject params, Button btnConfirm){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // timestamp query parameter to bypass caches
        String serviceUrl = onlineApiUrl + "?cache=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        Log.e("serviceurl", serviceUrl);
        sendPostRequest(serviceUrl, "grabar_turno_turnosonline", context, params, btnConfirm);
    }

    /**
     * Builds a three-field form whose action field is update_turnos. No button is passed, so no
     * toggling happens.
     */
    public static void updateAppointments(Context context, String codigoPaciente, String regId){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // timestamp query parameter to bypass caches
        String serviceUrl = onlineApiUrl + "?cache=" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        JSONObject params = new JSONObject();
        try {
            params.put("codigoPaciente", codigoPaciente);
            params.put("regId", regId);
            params.put("action", "update_turnos");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The filter is update_turnos, the same string as the action field.
        sendPostRequest(serviceUrl, "update_turnos", context, params, null);
    }

    /**
     * Reads CodigoPaciente, Mail, TelefonoParticular and TelefonoMovil. Mail is sent as Email and
     * TelefonoMovil as TelefonoCelular, and the three contact values are URL-encoded.
     */
    public static void updateContactData(Context context, JSONObject datosContacto){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ActualizarDatosContacto";
        try {
            serviceUrl += "?CodigoPaciente="+datosContacto.getString("CodigoPaciente")+
                    "&Email="+URLEncoder.encode(datosContacto.getString("Mail"), "UTF-8")+
                    "&TelefonoParticular="+URLEncoder.encode(datosContacto.getString("TelefonoParticular"), "UTF-8")+
                    "&TelefonoCelular="+URLEncoder.encode(datosContacto.getString("TelefonoMovil"), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If any key was missing, the request still goes out, to the bare operation URL.
        sendRequest(serviceUrl, "actualizar_datos_turnosonline", context);
    }

    /**
     * Expects the keys nroDoc and fechaNac. A missing key throws before sendRequest, so nothing is
     * broadcast.
     */
    public static void loginPatient(Context context, JSONObject patientData){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        String serviceUrl = wsBaseUrl + "/ObtenerPaciente";
        Log.v("DEBUG_URL",wsBaseUrl);
        try {
            serviceUrl += "?Documento="+patientData.getString("nroDoc")+"&FechaNacimiento="+patientData.getString("fechaNac");
            sendRequest(serviceUrl, "turnosOnlineLogin", context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON travels as a string extra whose key equals the action, so a receiver reads it with
     * the same filter string it registered for.
     */
    private static void sendBroadcastResult(Context context, String filter, JSONObject response){
        Log.e("BroadRes", response.toString());
        Intent intent = new Intent();
        intent.setAction(filter);
        // Restricting the intent to this package delivers it only to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(filter, response.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Same as sendBroadcastResult, plus a returnValue extra holding objValue as a string.
     */
    private static void sendBroadcastResultWithValue(Context context, String filter, JSONObject response, JSONObject objValue){
        Intent intent = new Intent();
        intent.setAction(filter);
        intent.setPackage(context.getPackageName());
        intent.putExtra(filter, response.toString());
        intent.putExtra("returnValue", objValue.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Sends a GET and converts the XML reply to JSON. Every outcome the listeners handle is
     * broadcast on filter, except a reply that fails to parse.
     */
    private static void sendRequest(String serviceUrl, final String filter, final Context context){
        Log.e("serviceUrl", serviceUrl);

        Request<String> sr = new StringRequest( Request.Method.GET, serviceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Document dom = parseXmlDocument(response);
                // If parsing fails (null DOM) or the document is empty, nothing is broadcast, and
                // the receiver gets no answer for this request.
                if (dom != null && dom.hasChildNodes()) {
                    try {
                        // The document's top-level node list is passed in, so the resulting JSON
                        // has the root element's name as its top-level key.
                        JSONObject objResponse = xmlToJson(dom.getChildNodes());
                        Log.e("objResponse", objResponse.toString());
                        sendBroadcastResult(context, filter, objResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // On network or HTTP errors, receivers get this fixed object under the same
                    // filter, with Respuesta.CodigoResultado set to Errores.
                    JSONObject errorObject = new JSONObject("{\"Respuesta\":{\"CodigoResultado\":\"Errores\",\"DescripcionResultado\":\"Hubo un error inesperado.\"}}");
                    sendBroadcastResult(context, filter, errorObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Error.Response", error.toString());
            }
        } ) {

        };

        // Uses a 30 s first timeout and one retry. With multiplier 1.0, Volley grows the timeout
        // by 30000 × 1, so the retry waits up to 60 s.
        sr.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        requestQueue.add(sr);
    }

    /**
     * Posts params as a urlencoded form and expects a JSON reply. When confirmBtn is given, it is
     * toggled once after queuing and once more when a result arrives.
     */
    private static void sendPostRequest(String serviceUrl, final String filter, final Context context, final JSONObject params, final Button confirmBtn){

        Log.e("SERVICEURL", serviceUrl);
        Request<String> sr = new StringRequest( Request.Method.POST, serviceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("RRRRRRRR", response.toString());
                try {
                    if(confirmBtn != null){
                        // The button was disabled right after queuing, so this second toggle
                        // enables it again before the result is broadcast.
                        toggleConfirmButton(confirmBtn);
                    }
                    // A reply that is not valid JSON throws here, is logged and produces no
                    // broadcast, although the button has already been restored.
                    sendBroadcastResult(context, filter, new JSONObject(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RRRRRRRR", error.toString());
                if(confirmBtn != null){
                    toggleConfirmButton(confirmBtn);
                }
                // POST failures show a toast only; unlike the GET senders, nothing is broadcast.
                Toast.makeText(context, "Error!", Toast.LENGTH_LONG).show();
            }
        } ) {
            // request headers
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // form parameters taken from the JSON object
            @Override
            public Map<String, String> getParams() {
                // Each value is read with getString, so numbers and booleans are sent as their
                // string form. A key whose read fails is skipped.
                Map<String, String> _params = new HashMap<String, String>();
                Iterator<String> it = params.keys();
                while(it.hasNext()){
                    String key = it.next();
                    try {
                        _params.put(key, params.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.e("params", _params.toString());
                return _params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        requestQueue.add(sr);

        // This runs right after queuing. Volley delivers responses later on the main thread, so an
        // enabled button is disabled and shows CONFIRMANDO... here, and the listener flips it
        // back.
        if(confirmBtn != null){
            toggleConfirmButton(confirmBtn);
        }
    }


    /**
     * Works like sendRequest, except that a successful reply is broadcast together with params as
     * returnValue. The error branch broadcasts the fixed error object without returnValue.
     */
    private static void sendRequestWithParams(String serviceUrl, final String filter, final Context context, final JSONObject params){

        Request<String> sr = new StringRequest( Request.Method.GET, serviceUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Document dom = parseXmlDocument(response);
                if (dom != null && dom.hasChildNodes()) {
                    try {
                        JSONObject objResponse = xmlToJson(dom.getChildNodes());
                        Log.e("objResponse", objResponse.toString());
                        sendBroadcastResultWithValue(context, filter, objResponse, params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    JSONObject errorObject = new JSONObject("{\"Respuesta\":{\"CodigoResultado\":\"Errores\",\"DescripcionResultado\":\"Hubo un error inesperado.\"}}");
                    sendBroadcastResult(context, filter, errorObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("Error.Response", error.toString());
            }
        } ) {

        };

        sr.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        requestQueue.add(sr);
    }

    /**
     * Returns the parsed DOM, or null after any configuration, syntax or I/O failure. The message
     * goes only to standard output.
     */
    private static Document parseXmlDocument(String responseString){
        DocumentBuilder db = null;
        Document dom = null;
        String err;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations so external entities are never resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException pce) {
            // feature not supported by this parser implementation
        }
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(responseString));
            dom = db.parse(is);
        } catch (ParserConfigurationException pce) {
            err = "XML parse error: " + pce.getMessage();
            System.out.println(err);
        } catch (SAXException se) {
            err = "Wrong XML file structure: " + se.getMessage();
            System.out.println(err);
        } catch (IOException ioe) {
            // I/O error
            err = "I/O exeption: " + ioe.getMessage();
            System.out.println(err);
        }
        return dom;
    }

    /**
     * Turns DOM nodes into nested JSON keyed by element name and ignores text, comment and other
     * non-element nodes at each level. An element with more than one child node becomes a nested
     * object, and any other element becomes its text content.
     */
    private static JSONObject xmlToJson(NodeList nodes) throws JSONException {
        JSONObject responseObject = new JSONObject();
        for (int itemIndex = 0; itemIndex < nodes.getLength(); itemIndex++) {
            Node node = nodes.item(itemIndex);
            if (node.getNodeType() == Node.ELEMENT_NODE) {

                // Whitespace counts as a child node. So <A><B>x</B></A> flattens to A:"x", but
                // with line breaks inside A it becomes A:{B:"x"}.
                if(node.hasChildNodes() && node.getChildNodes().getLength() > 1){
                    JSONObject childObject = xmlToJson(node.getChildNodes());

                    // repeated element names are collected into an array
                    if(responseObject.has(node.getNodeName())){
                        // On the second occurrence, the existing object and the new one are moved
                        // into a new array. Later occurrences are appended to that array.
                        if(responseObject.get(node.getNodeName()) instanceof JSONObject){
                            JSONArray parentJsonArray = new JSONArray();
                            parentJsonArray.put(responseObject.getJSONObject(node.getNodeName()));
                            parentJsonArray.put(childObject);
                            responseObject.remove(node.getNodeName());
                            responseObject.put(node.getNodeName(), parentJsonArray);

                        }else{
                            responseObject.getJSONArray(node.getNodeName()).put(childObject);
                        }
                    } else {
                        responseObject.put(node.getNodeName(), childObject);
                    }

                }else{

                    // Leaf values are put directly, so a later leaf with the same name replaces
                    // the earlier one. Only nested objects are gathered into arrays.
                    responseObject.put(node.getNodeName(), node.getTextContent());
                }
            }

        }
        return responseObject;
    }

    /**
     * The new state is chosen from the current enabled state. An enabled button becomes disabled
     * with the light background, and a disabled one becomes enabled with the normal background, so
     * calls must come in pairs.
     */
    private static void toggleConfirmButton(Button btn_confirm){
        int btn_resource = 0;
        if(btn_confirm.isEnabled()){
            btn_confirm.setEnabled(false);
            btn_confirm.setText("CONFIRMANDO...");
            btn_resource = R.drawable.rounded_button_light;
        }else{
            btn_confirm.setEnabled(true);
            btn_confirm.setText("CONFIRMAR TURNO");
            btn_resource = R.drawable.rounded_button;
        }
        btn_confirm.setBackgroundResource(btn_resource);
    }
}
