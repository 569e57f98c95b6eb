/*
 * Part of the stand-in for the municipality's servers: the health appointments web service
 * (appointments.municipality.example/ws-salud/wsturnos.asmx/<Method>, XML answers that
 * AppointmentApi.xmlToJson turns into JSON) and the online appointments API
 * (www.municipality.example/turnos-online-api/index.php, form POST, JSON answers). Specialties,
 * locations, professionals with their weekly agendas, patients and past appointments come from
 * data/turnos; free slots are computed from the agendas minus the booked ones; new appointments,
 * cancellations, contact data and push ids are kept in memory. The push part is a plain stand-in.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Appointments implements MunicipalServer.Service {

    private static final String WS = "/ws-salud/wsturnos.asmx/";
    private static final String[] DAYS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** How far ahead the agendas are open, and how many slots one answer lists at most. */
    private static final int DAYS_AHEAD = 60, MAX_SLOTS = 40;

    private final JSONArray specialties, locations, professionals, patients;
    private final List<JSONObject> booked = new ArrayList<JSONObject>();
    private final Map<String, String> pushIds = new HashMap<String, String>();

    static void register(MunicipalServer server) throws IOException {
        Appointments service = new Appointments(server);
        server.route(WS, service);
        server.route("/turnos-online-api/", service);
    }

    private Appointments(MunicipalServer server) throws IOException {
        try {
            specialties = new JSONArray(server.readData("turnos/especialidades.json"));
            locations = new JSONArray(server.readData("turnos/ubicaciones.json"));
            professionals = new JSONArray(server.readData("turnos/profesionales.json"));
            patients = new JSONArray(server.readData("turnos/pacientes.json"));
            JSONArray seeds = new JSONArray(server.readData("turnos/turnos.json"));
            for (int i = 0; i < seeds.length(); i++) {
                JSONObject seed = seeds.getJSONObject(i);
                JSONObject prof = professional(seed.getString("profesional"));
                String esp = seed.getString("especialidad"), ubic = seed.getString("ubicacion");
                LocalDate day = LocalDate.now().plusDays(seed.getInt("dias"));
                for (int back = 0; back < 7 && !worksOn(prof, esp, ubic, day); back++) {
                    day = day.minusDays(1);
                }
                LocalDateTime when = day.atTime(LocalTime.parse(seed.getString("hora")));
                booked.add(appointment(seed.getString("paciente"), prof, esp, ubic, when, seed.getString("estado")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void handle(MunicipalServer.Request request) throws Exception {
        if (request.path.startsWith("/turnos-online-api/")) {
            request.json(new JSONObject().put("Respuesta", onlineApi(request)));
            return;
        }
        String method = request.path.substring(WS.length());
        String esp = request.param("CodigoEspecialidad", ""), ubic = request.param("CodigoUbicacion", "");
        JSONObject prof = professional(request.param("CodigoProfesional", ""));
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (method.equals("ObtenerEspecialidades")) {
            JSONObject patient = CityApi.find(patients, "CodigoPaciente", request.param("CodigoPaciente", ""));
            if (patient == null) {
                xml(request, "RespuestaEspecialidad", result("Errores", "El paciente no existe."));
                return;
            }
            for (int i = 0; i < specialties.length(); i++) {
                JSONObject specialty = specialties.getJSONObject(i);
                String code = specialty.getString("CodigoEspecialidad");
                if (allowed(specialty, patient) && !whoWorks(code, null).isEmpty()) {
                    items.add(new JSONObject().put("CodigoEspecialidad", code).put("Especialidad", specialty.getString("Especialidad")));
                }
            }
            list(request, "RespuestaEspecialidad", "Especialidades", "Especialidad", items);
        } else if (method.equals("ObtenerProfesionalesActivos") || method.equals("ObtenerProfesionales")) {
            String[] words = request.param("Profesional", "").toLowerCase().split("[\\s,]+");
            for (JSONObject p : method.equals("ObtenerProfesionales") ? whoWorks(esp, ubic) : whoWorks(null, null)) {
                boolean matches = true;
                for (String word : words) {
                    matches &= p.getString("Profesional").toLowerCase().contains(word);
                }
                if (matches) {
                    items.add(professionalItem(p));
                }
            }
            list(request, "RespuestaProfesional", "Profesionales", "Profesional", items);
        } else if (method.equals("ObtenerUbicaciones") || method.equals("ObtenerUbicacionesProfesional")) {
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                String code = location.getString("CodigoUbicacion");
                if (method.equals("ObtenerUbicaciones") ? !whoWorks(esp, code).isEmpty() : prof != null && works(prof, null, code)) {
                    items.add(location);
                }
            }
            list(request, "RespuestaUbicacion", "Ubicaciones", "Ubicacion", items);
        } else if (method.equals("ObtenerFechasDisponibles")) {
            int month = Integer.parseInt(request.param("Mes", "0")), year = Integer.parseInt(yearParam(request));
            LocalDate first = LocalDate.of(year, Math.max(1, Math.min(12, month)), 1);
            String last = "";
            for (JSONObject slot : slots(prof, esp, ubic, first, first.plusMonths(1).minusDays(1), Integer.MAX_VALUE)) {
                String day = slot.getString("Fecha").substring(0, 10) + "T00:00:00";
                if (!day.equals(last)) {
                    items.add(new JSONObject().put("Fecha", day));
                    last = day;
                }
            }
            list(request, "RespuestaFechaDisponible", "FechasDisponibles", "FechaDisponible", items);
        } else if (method.equals("ObtenerTurnosDisponiblesFecha") || method.equals("ObtenerTurnosDisponibles")) {
            boolean oneDay = method.equals("ObtenerTurnosDisponiblesFecha");
            LocalDate from = date(request.param(oneDay ? "Fecha" : "FechaDesde", ""));
            from = from == null ? LocalDate.now() : from;
            items = slots(prof, esp, ubic, from, oneDay ? from : from.plusDays(DAYS_AHEAD), MAX_SLOTS);
            list(request, "RespuestaTurnoDisponible", "TurnosDisponibles", "TurnoDisponible", items);
        } else if (method.equals("ObtenerTurnosPaciente")) {
            for (JSONObject appointment : booked) {
                if (appointment.getString("CodigoPaciente").equals(request.param("CodigoPaciente"))
                        && !appointment.getString("EstadoTurno").equals("Cancelado")) {
                    boolean future = LocalDateTime.parse(appointment.getString("FechaTurno"), ISO).isAfter(LocalDateTime.now());
                    items.add(new JSONObject(appointment.toString()).put("TipoTurno", future ? "FUTURO" : "PASADO"));
                }
            }
            list(request, "RespuestaTurnoPaciente", "TurnosPaciente", "TurnoPaciente", items);
        } else if (method.equals("CancelarTurno")) {
            xml(request, "Respuesta", cancel(request.param("CodigoTurno", ""), request.param("AnoTurno", "")));
        } else if (method.equals("ActualizarDatosContacto")) {
            JSONObject patient = CityApi.find(patients, "CodigoPaciente", request.param("CodigoPaciente", ""));
            String mail = request.param("Email", "");
            if (patient == null || !mail.isEmpty() && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                xml(request, "Respuesta", result("Errores", patient == null ? "El paciente no existe." : "El correo electrónico no es válido."));
                return;
            }
            patient.put("Mail", mail.isEmpty() ? patient.getString("Mail") : mail);
            patient.put("TelefonoParticular", request.param("TelefonoParticular", patient.getString("TelefonoParticular")));
            patient.put("TelefonoMovil", request.param("TelefonoCelular", patient.getString("TelefonoMovil")));
            xml(request, "Respuesta", result("OK", "Se actualizaron los datos de contacto."));
        } else if (method.equals("ObtenerPaciente")) {
            LocalDate born = date(request.param("FechaNacimiento", ""));
            for (int i = 0; i < patients.length(); i++) {
                JSONObject patient = patients.getJSONObject(i);
                if (patient.getString("Documento").equals(request.param("Documento", "").trim())
                        && born != null && born.equals(date(patient.getString("FechaNacimiento")))) {
                    xml(request, "RespuestaPaciente", result("OK", "").put("Paciente", patient));
                    return;
                }
            }
            xml(request, "RespuestaPaciente", result("Errores", "No se encontró un paciente con esos datos."));
        } else {
            request.reply(404, "text/xml; charset=utf-8", document("Respuesta", result("Errores", "Método desconocido: " + method)));
        }
    }

    /** turnos-online-api/index.php: action=GrabarTurno books a slot, action=update_turnos keeps the push id. */
    private JSONObject onlineApi(MunicipalServer.Request request) throws JSONException {
        String action = request.param("action", "");
        if (action.equals("update_turnos")) {
            String patient = request.param("codigoPaciente", ""), regId = request.param("regId", "");
            if (CityApi.find(patients, "CodigoPaciente", patient) == null || regId.isEmpty()) {
                return result("Errores", "Faltan el paciente o el identificador de notificaciones.");
            }
            pushIds.put(patient, regId);
            return result("OK", "Se registró el dispositivo para avisos de turnos.");
        } else if (!action.equals("GrabarTurno")) {
            return result("Errores", "Acción desconocida: " + action);
        }
        String patient = request.param("CodigoPaciente", ""), esp = request.param("CodigoEspecialidad", "");
        String ubic = request.param("CodigoUbicacion", ""), fechaTurno = request.param("FechaTurno", "");
        JSONObject prof = professional(request.param("CodigoProfesional", ""));
        if (CityApi.find(patients, "CodigoPaciente", patient) == null || prof == null || fechaTurno.length() < 19) {
            return result("Errores", "Faltan datos del paciente, el profesional o el horario.");
        }
        LocalDateTime when = LocalDateTime.parse(fechaTurno.substring(0, 19), ISO);
        for (JSONObject appointment : booked) {
            if (appointment.getString("CodigoPaciente").equals(patient) && appointment.getString("CodigoEspecialidad").equals(esp)
                    && appointment.getString("EstadoTurno").equals("Asignado")
                    && LocalDateTime.parse(appointment.getString("FechaTurno"), ISO).isAfter(LocalDateTime.now())) {
                return result("Errores", "Usted ya cuenta con un turno a cumplir para la especialidad seleccionada.");
            }
        }
        for (JSONObject slot : slots(prof, esp, ubic, when.toLocalDate(), when.toLocalDate(), Integer.MAX_VALUE)) {
            if (slot.getString("CodigoTurno").equals(request.param("CodigoTurno")) && slot.getString("FechaTurno").equals(ISO.format(when))) {
                JSONObject appointment = appointment(patient, prof, esp, ubic, when, "Asignado");
                booked.add(appointment);
                return result("OK", "Turno confirmado para el " + when.format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'a las' HH:mm")))
                        .put("CodigoTurno", appointment.getString("CodigoTurno")).put("AnoTurno", appointment.getString("AnoTurno"));
            }
        }
        return result("Errores", "El turno elegido ya no está disponible.");
    }

    private JSONObject cancel(String code, String year) throws JSONException {
        for (JSONObject appointment : booked) {
            if (appointment.getString("CodigoTurno").equals(code) && appointment.getString("AnoTurno").equals(year)
                    && !appointment.getString("EstadoTurno").equals("Cancelado")) {
                if (!LocalDateTime.parse(appointment.getString("FechaTurno"), ISO).isAfter(LocalDateTime.now())) {
                    return result("Errores", "No se puede cancelar un turno que ya pasó.");
                }
                appointment.put("EstadoTurno", "Cancelado");
                return result("OK", "El turno fue cancelado.");
            }
        }
        return result("Errores", "No se encontró el turno " + code + "/" + year + ".");
    }

    /** Free slots of a professional for a specialty and location, from the agenda minus the booked ones. */
    private List<JSONObject> slots(JSONObject prof, String esp, String ubic, LocalDate from, LocalDate to, int max) throws JSONException {
        List<JSONObject> free = new ArrayList<JSONObject>();
        LocalDateTime now = LocalDateTime.now();
        LocalDate last = LocalDate.now().plusDays(DAYS_AHEAD);
        JSONArray agenda = prof == null ? new JSONArray() : prof.getJSONArray("agenda");
        for (LocalDate day = from; !day.isAfter(to) && !day.isAfter(last) && free.size() < max; day = day.plusDays(1)) {
            for (int i = 0; i < agenda.length(); i++) {
                JSONObject block = agenda.getJSONObject(i);
                if (!block.getString("especialidad").equals(esp) || !block.getString("ubicacion").equals(ubic)
                        || !onDay(block, day)) {
                    continue;
                }
                LocalTime end = LocalTime.parse(block.getString("hasta"));
                for (LocalTime time = LocalTime.parse(block.getString("desde")); time.isBefore(end) && free.size() < max;
                        time = time.plusMinutes(block.getInt("minutos"))) {
                    JSONObject slot = slot(prof, esp, ubic, day.atTime(time));
                    if (day.atTime(time).isAfter(now) && !isBooked(slot)) {
                        free.add(slot);
                    }
                }
            }
        }
        return free;
    }

    private boolean isBooked(JSONObject slot) throws JSONException {
        for (JSONObject appointment : booked) {
            if (appointment.getString("CodigoTurno").equals(slot.getString("CodigoTurno"))
                    && appointment.getString("AnoTurno").equals(slot.getString("AnoTurno"))
                    && !appointment.getString("EstadoTurno").equals("Cancelado")) {
                return true;
            }
        }
        return false;
    }

    /** A slot; its code is the professional's code and the date and time, unique within its year. */
    private JSONObject slot(JSONObject prof, String esp, String ubic, LocalDateTime when) throws JSONException {
        String code = prof.getString("CodigoProfesional") + when.format(DateTimeFormatter.ofPattern("MMddHHmm"));
        return new JSONObject().put("FechaTurno", ISO.format(when)).put("Fecha", ISO.format(when))
                .put("Dia", DAYS[when.getDayOfWeek().getValue() - 1]).put("Hora", when.format(DateTimeFormatter.ofPattern("HH:mm")))
                .put("CodigoDia", String.valueOf(when.getDayOfWeek().getValue())).put("CodigoTurno", code)
                .put("AnoTurno", String.valueOf(when.getYear())).put("CodigoProfesional", prof.getString("CodigoProfesional"))
                .put("CodigoEspecialidad", esp).put("CodigoUbicacion", ubic).put("CodigoSubEspecialidad", "0")
                .put("SubEspecialidad", "").put("CodigoServicio", prof.getString("CodigoServicio"))
                .put("TextoMailProfesional", prof.getString("TextoMail"));
    }

    private JSONObject appointment(String patient, JSONObject prof, String esp, String ubic, LocalDateTime when, String state) throws JSONException {
        return slot(prof, esp, ubic, when).put("CodigoPaciente", patient).put("Profesional", prof.getString("Profesional"))
                .put("TextoProfesional", prof.getString("Profesional"))
                .put("Especialidad", CityApi.find(specialties, "CodigoEspecialidad", esp).getString("Especialidad"))
                .put("Ubicacion", CityApi.find(locations, "CodigoUbicacion", ubic).getString("Ubicacion"))
                .put("EstadoTurno", state).put("TieneHorarioWEB", String.valueOf(prof.getBoolean("TieneHorarioWEB")));
    }

    private JSONObject professional(String code) throws JSONException {
        return CityApi.find(professionals, "CodigoProfesional", code);
    }

    private JSONObject professionalItem(JSONObject prof) throws JSONException {
        JSONArray own = new JSONArray();
        for (int i = 0; i < specialties.length(); i++) {
            JSONObject specialty = specialties.getJSONObject(i);
            if (works(prof, specialty.getString("CodigoEspecialidad"), null)) {
                own.put(new JSONObject().put("CodigoEspecialidad", specialty.getString("CodigoEspecialidad"))
                        .put("DescripcionEspecialidad", specialty.getString("Especialidad"))
                        .put("CodigoSubEspecialidad", "0").put("DescripcionSubEspecialidad", ""));
            }
        }
        return new JSONObject().put("CodigoProfesional", prof.getString("CodigoProfesional"))
                .put("Profesional", prof.getString("Profesional")).put("Especialidades", new JSONObject().put("MedicoEspecialidad", own));
    }

    /** The professionals with an agenda for the specialty and location (null matches any). */
    private List<JSONObject> whoWorks(String esp, String ubic) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < professionals.length(); i++) {
            if (works(professionals.getJSONObject(i), esp, ubic)) {
                found.add(professionals.getJSONObject(i));
            }
        }
        return found;
    }

    private static boolean works(JSONObject prof, String esp, String ubic) throws JSONException {
        JSONArray agenda = prof.getJSONArray("agenda");
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject block = agenda.getJSONObject(i);
            if ((esp == null || block.getString("especialidad").equals(esp)) && (ubic == null || block.getString("ubicacion").equals(ubic))) {
                return true;
            }
        }
        return false;
    }

    private static boolean worksOn(JSONObject prof, String esp, String ubic, LocalDate day) throws JSONException {
        JSONArray agenda = prof.getJSONArray("agenda");
        for (int i = 0; i < agenda.length(); i++) {
            JSONObject block = agenda.getJSONObject(i);
            if (block.getString("especialidad").equals(esp) && block.getString("ubicacion").equals(ubic) && onDay(block, day)) {
                return true;
            }
        }
        return false;
    }

    private static boolean onDay(JSONObject block, LocalDate day) throws JSONException {
        JSONArray days = block.getJSONArray("dias");
        for (int i = 0; i < days.length(); i++) {
            if (days.getInt(i) == day.getDayOfWeek().getValue()) {
                return true;
            }
        }
        return false;
    }

    /** A specialty may be limited to one sex and to an age range. */
    private static boolean allowed(JSONObject specialty, JSONObject patient) throws JSONException {
        LocalDate born = date(patient.getString("FechaNacimiento"));
        int age = born == null ? 30 : Period.between(born, LocalDate.now()).getYears();
        return (specialty.optString("sexo").isEmpty() || specialty.optString("sexo").equals(patient.getString("Sexo")))
                && age >= specialty.optInt("edadMin", 0) && age <= specialty.optInt("edadMax", 200);
    }

    private static LocalDate date(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy"}) {
            try {
                return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text, DateTimeFormatter.ofPattern(pattern));
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        return null;
    }

    /** The app appends "Año" unencoded, so the name may arrive in another encoding. */
    private static String yearParam(MunicipalServer.Request request) {
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (param.getKey().matches("A.{1,3}o") && param.getValue().matches("[0-9]{4}")) {
                return param.getValue();
            }
        }
        return String.valueOf(LocalDate.now().getYear());
    }

    private static JSONObject result(String code, String description) throws JSONException {
        return new JSONObject().put("CodigoResultado", code).put("DescripcionResultado", description);
    }

    private static void list(MunicipalServer.Request request, String root, String container, String item, List<JSONObject> items) throws Exception {
        JSONObject body = result(items.isEmpty() ? "SinResultados" : "OK", items.isEmpty() ? "No se encontraron resultados." : "");
        if (!items.isEmpty()) {
            body.put(container, new JSONObject().put(item, new JSONArray(items)));
        }
        xml(request, root, body);
    }

    private static void xml(MunicipalServer.Request request, String root, JSONObject body) throws Exception {
        request.reply(200, "text/xml; charset=utf-8", document(root, body));
    }

    /** Indented XML, so that every element with children has more than one child node for xmlToJson. */
    private static String document(String root, JSONObject body) throws JSONException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        element(out, root, body, "");
        return out.toString();
    }

    private static void element(StringBuilder out, String name, Object value, String indent) throws JSONException {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                element(out, name, ((JSONArray) value).get(i), indent);
            }
            return;
        }
        out.append(indent).append('<').append(name).append('>');
        if (value instanceof JSONObject) {
            out.append('\n');
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                element(out, key, ((JSONObject) value).get(key), indent + "  ");
            }
            out.append(indent);
        } else {
            out.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        out.append("</").append(name).append(">\n");
    }
}
