/*
 * Holds one appointment record read from a JSON object whose keys are Spanish field names, and
 * exposes the values through getters. Every field is stored as the raw string except two: date,
 * parsed from "Fecha", and hasWebSchedule, a flag. The class is Serializable, and compareTo orders
 * instances by their parsed date so a list can be sorted chronologically. formatDateTime renders
 * that date for display, while appointmentDate keeps the server's own "FechaTurno" text untouched.
 */
package com.dordaren.msmconectado.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Appointment implements Serializable, Comparable<Appointment> {
    /**
     * Parsed from "Fecha". It stays null when the text does not fit the pattern, and that null
     * reaches formatDateTime and compareTo.
     */
    private Date date;
    private String appointmentCode;
    private String specialtyCode;
    private String year;
    private String appointmentDate;
    private String day;
    private String hour;
    private String professionalCode;
    private String professional;
    private String professionalText;
    private String professionalEmailText;
    private String specialty;
    private String subspecialtyCode;
    private String subspecialty;
    private String serviceCode;
    private String dayCode;
    private String locationCode;
    private String location;
    private String status;
    private String type;
    private Boolean hasWebSchedule;

    /**
     * Every getString call throws JSONException when its key is missing, and the exception leaves
     * the constructor, so no object is built. Only a date that fails to parse is caught and
     * tolerated.
     */
    public Appointment(JSONObject jsonObject) throws JSONException {

        this.day = jsonObject.getString("Dia");
        this.appointmentDate = jsonObject.getString("FechaTurno");
        // The pattern has a literal T between date and time and no zone, so the value is read in
        // the device's default time zone. parse(String) ignores text after the seconds, so
        // fractional seconds do not cause a failure.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            this.date = format.parse(jsonObject.getString("Fecha"));

        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.hour = jsonObject.getString("Hora");
        this.professionalCode = jsonObject.getString("CodigoProfesional");
        this.professional = jsonObject.getString("Profesional");
        this.professionalText = jsonObject.getString("TextoProfesional");
        this.professionalEmailText = jsonObject.getString("TextoMailProfesional");
        this.specialtyCode = jsonObject.getString("CodigoEspecialidad");
        this.specialty = jsonObject.getString("Especialidad");
        this.subspecialtyCode = jsonObject.getString("CodigoSubEspecialidad");
        this.subspecialty = jsonObject.getString("SubEspecialidad");
        this.serviceCode = jsonObject.getString("CodigoServicio");
        this.dayCode = jsonObject.getString("CodigoDia");
        this.appointmentCode = jsonObject.getString("CodigoTurno");
        this.year = jsonObject.getString("AnoTurno");
        this.locationCode = jsonObject.getString("CodigoUbicacion");
        this.location = jsonObject.getString("Ubicacion");
        this.status = jsonObject.getString("EstadoTurno");
        this.type = jsonObject.getString("TipoTurno");
        // Only the exact text "true" gives true. Anything else, such as "True" or "1", gives
        // false.
        this.hasWebSchedule = jsonObject.getString("TieneHorarioWEB").equals("true");

    }

    @Override
    public String toString() {
        // Labels reuse the JSON key names, so the output can be compared directly with the server
        // payload when logging.
        return "Turno{" +
                "Dia='" + day + '\'' +
                ", FechaTurno='" + appointmentDate + '\'' +
                ", Fecha=" + date +
                ", Hora='" + hour + '\'' +
                ", CodigoProfesional='" + professionalCode + '\'' +
                ", Profesional='" + professional + '\'' +
                ", TextoProfesional='" + professionalText + '\'' +
                ", TextoMailProfesional='" + professionalEmailText + '\'' +
                ", CodigoEspecialidad='" + specialtyCode + '\'' +
                ", Especialidad='" + specialty + '\'' +
                ", CodigoSubEspecialidad='" + subspecialtyCode + '\'' +
                ", SubEspecialidad='" + subspecialty + '\'' +
                ", CodigoServicio='" + serviceCode + '\'' +
                ", CodigoDia='" + dayCode + '\'' +
                ", CodigoTurno='" + appointmentCode + '\'' +
                ", AnoTurno='" + year + '\'' +
                ", CodigoUbicacion='" + locationCode + '\'' +
                ", Ubicacion='" + location + '\'' +
                ", EstadoTurno='" + status + '\'' +
                ", TipoTurno='" + type + '\'' +
                ", TieneHorarioWEB=" + hasWebSchedule +
                '}';
    }

    public String getYear() {
        return year;
    }

    public String getDayCode() {
        return dayCode;
    }

    public String getSpecialtyCode() {
        return specialtyCode;
    }

    public String getProfessionalCode() {
        return professionalCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getSubspecialtyCode() {
        return subspecialtyCode;
    }

    public String getAppointmentCode() {
        return appointmentCode;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public Date getDate() {
        return date;
    }

    public String getSpecialty() {
        return specialty;
    }

    /**
     * Shows the day as dd/MM/yyyy and the time in 24-hour HH:mm, joined by " - ", so 9:05 in the
     * evening appears as "21:05". An unparsed date gives the empty string instead.
     */
    public String formatDateTime() {
        DateFormat dateDayFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat dateTimeFormat = new SimpleDateFormat("HH:mm");

        if (this.date == null)
            return "";

        return dateDayFormat.format(this.date) + " - " + dateTimeFormat.format(this.date);
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public String getProfessional() {
        return professional;
    }

    public String getSubspecialty() {
        return subspecialty;
    }

    public String getProfessionalEmailText() {
        return professionalEmailText;
    }

    public String getProfessionalText() {
        return professionalText;
    }

    public Boolean getHasWebSchedule() {
        return hasWebSchedule;
    }

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Sorts by ascending date. Both appointments need a parsed date, because a null date on either
     * side throws NullPointerException.
     */
    @Override
    public int compareTo(Appointment o) {
        return this.getDate().compareTo(o.getDate());
    }
}
