/*
 * Runs an online appointment booking screen with three panels (request an appointment, my
 * appointments, my data) and a logout entry, all chosen from a row of menu buttons. Requests go
 * out through AppointmentApi. The receiver handles broadcast actions named after those requests,
 * and each carries a JSON string extra under the action's own name; it fills adapters, calendar
 * decorators, available times and the appointment list. The current selection (specialty,
 * professional, location, date and time) lives in fields that the click handlers, the calendar
 * listeners and the receiver all read and write. The confirm button turns that selection into
 * either a new booking or a rescheduled one. The receiver is registered early in onCreate, before
 * the first requests are sent, and unregistered in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.adapters.TurnoAdapter;
import com.dordaren.msmconectado.api2.AppointmentApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.api2.RegistrationStore;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.model.Appointment;
import com.dordaren.msmconectado.model.UserPreferences;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses lint about concatenated strings passed to setText and about touch listeners that open
 * dropdowns without calling performClick.
 */
@SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
public class MainTurnosOnlineActivity extends Activity implements View.OnClickListener {
  // Header above the time radios; showAvailableTimes rewrites it with the day and the month name
  // each time a date's times are shown.
  private TextView availableTimesTitle;
  private Button confirmButton;
  private ImageButton nyapEditButton, dniEditButton, telEditButton, emailEditButton;
  private TextView nyapTextView, dniTextView, telTextView, emailTextView;
  private EditText nyapEditText, dniEditText, telEditText, emailEditText;
  // Copies only the edited phone and email back into patient and sends them; name and document
  // edits only change the labels.
  private Button saveDataButton;

  // Menu buttons; onClick paints all four white, then inverts the colors of the tapped one to mark
  // the active panel.
  private Button solicitarButton, misDatosButton, misTurnosButton, salirButton;

  // Parsed in onCreate from the stored user info; without a Nombre key the activity logs out and
  // closes, and CodigoPaciente is sent with every patient request.
  private JSONObject patient;
  // Professionals from the latest especialistas response, normalized to an array;
  // professionalNames holds their names at the same indexes, which the professional click handler
  // relies on.
  private JSONArray professionals = null;

  private RelativeLayout solicitarLayout, misTurnosLayout, misDatosLayout;

  private ArrayList<String> specialtyNames = new ArrayList<String>();
  private ArrayAdapter<String> specialtiesAdapter;

  private AutoCompleteTextView professionalsInput;
  private ArrayAdapter<String> professionalsAdapter;
  // An empty object means no professional is chosen; handlers test has("CodigoProfesional")
  // instead of comparing to null.
  private JSONObject selectedProfessional = new JSONObject();

  // locationsInput is used once a professional is known; locationsBySpecialtyInput is used when
  // the specialty is picked first, and whether it is visible decides which flow the location and
  // professional handlers follow.
  private AutoCompleteTextView locationsInput, locationsBySpecialtyInput;
  private ArrayAdapter<String> locationsAdapter;
  // Array behind both location dropdowns, replaced by each location response; names are looked up
  // in locationNames and mapped back to this array by the same index.
  private JSONArray locations, loadedProfessionals;

  private ListView appointmentsList;
  // Name lists whose positions match professionals and locations; the item click handlers turn a
  // tapped name back into its JSON entry through indexOf.
  private final ArrayList<String> professionalNames = new ArrayList<String>();
  private final ArrayList<String> locationNames = new ArrayList<String>();
  // Empty objects mean nothing is selected; grabar_turno resets both to empty after a successful
  // booking.
  private JSONObject selectedSpecialty = new JSONObject(), selectedLocation = new JSONObject();

  private TurnoAdapter appointmentsAdapter;

  // After a mis_turnos response, appointments holds the upcoming appointments first and then the
  // past ones; requestAppointment scans it to block a second upcoming appointment for the same
  // specialty.
  private ArrayList<Appointment> appointments = new ArrayList<Appointment>(), futureAppointments = new ArrayList<Appointment>();

  private MaterialCalendarView calendarView;
  // Month is 1-based as text, so March is stored as "3"; both are sent with every available-dates
  // request and updated when the calendar page changes.
  private String currentMonth, currentYear;

  private GoogleCloudMessaging messagingClient;
  // Days that have availability; the decorators are rebuilt from this list on each response and on
  // each date tap.
  ArrayList<CalendarDay> availableDays;

  // A null date or an empty time means nothing is chosen, and the confirm handler refuses to book
  // in either case; showAvailableTimes sets the date and clears the time.
  private Date selectedDate = null;
  private CharSequence selectedTime = "";

  // Maps a "dd/MM/yyyy" key to the "HH:mm" times of that day in response order, for example a
  // FechaTurno ending in "T09:30:00" adds "09:30"; it is replaced on each slots response.
  private HashMap<String, ArrayList<String>> timesByDate;
  // Keyed by "dd/MM/yyyy-HH:mm"
  private HashMap<String, JSONObject> availableSlots = new HashMap<String, JSONObject>();

  // Assigned when the first specialties response arrives or when a professional is picked first,
  // not in bindViews, so handlers that use it depend on one of those having run.
  private AutoCompleteTextView specialtiesInput;
  private JSONArray specialtiesArray;
  // Once it has an Especialidad key, the confirm button takes the rescheduling path and uses this
  // object's codes instead of the current selection; it is emptied again after a booking is saved.
  private JSONObject rescheduledAppointment = new JSONObject();

  public MainTurnosOnlineActivity() {
    new Handler();
    new Handler();
  }

  // Resets the menu colors and hides the confirmation card before switching panels, so a finished
  // booking's card does not stay over the newly chosen panel.
  @Override
  public void onClick(View view) {
    solicitarButton.setBackgroundColor(Color.WHITE);
    misDatosButton.setBackgroundColor(Color.WHITE);
    misTurnosButton.setBackgroundColor(Color.WHITE);
    salirButton.setBackgroundColor(Color.WHITE);
    solicitarButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    misDatosButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    misTurnosButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    salirButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    RelativeLayout confirmacionTurno = findViewById(R.id.turno_confirmado_container);
    confirmacionTurno.setVisibility(View.GONE);
    switch (view.getId()) {
      // Request restarts the activity with its own intent, which rebuilds the request form and the
      // selection fields from scratch.
      case R.id.solicitar_btn:
        finish();
        startActivity(getIntent());
        Log.e("Click en: ", "solicitar");
        misDatosLayout.setVisibility(View.GONE);
        misTurnosLayout.setVisibility(View.GONE);
        solicitarLayout.setVisibility(View.VISIBLE);
        highlightButton(view);
        break;
      case R.id.misdatos_btn:
        Log.e("Click en: ", "mis datos");
        misTurnosLayout.setVisibility(View.GONE);
        solicitarLayout.setVisibility(View.GONE);
        misDatosLayout.setVisibility(View.VISIBLE);
        highlightButton(view);
        break;
      case R.id.misturnos_btn:
        Log.e("Click en: ", "mis turnos");
        solicitarLayout.setVisibility(View.GONE);
        misDatosLayout.setVisibility(View.GONE);
        misTurnosLayout.setVisibility(View.VISIBLE);
        highlightButton(view);
        break;
      // Logout asks for confirmation; the dialog is not cancelable, so only Si (log out and close)
      // or No (dismiss) ends it.
      case R.id.salir_btn:
        Log.e("Click en: ", "salir");
        highlightButton(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Turnos OnLine");
        builder.setMessage("Realmente desea salir?").setCancelable(false)
            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                UserPreferences.logout(getApplicationContext());
                finish();
              }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
        AlertDialog alert = builder.create();
        alert.show();
        break;
    }
  }

  // Looks the button up again by the tapped view's id, which works because onClick only calls it
  // for the four menu buttons.
  private void highlightButton(View view) {
    Button button = findViewById(view.getId());
    button.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    button.setTextColor(Color.WHITE);
  }

  // Reveals and clears the location input used in the professional-first flow, and gives it focus
  // so the user continues there.
  private void showLocations() {
    this.locationsInput.setVisibility(View.VISIBLE);
    this.locationsInput.requestFocus();
    this.locationsInput.setText("");
  }

  // Once visible, this input makes the ubicaciones response be ignored and makes a professional
  // tap request dates directly.
  private void showLocationsBySpecialty() {
    this.locationsBySpecialtyInput.setVisibility(View.VISIBLE);
    this.locationsBySpecialtyInput.requestFocus();
    this.locationsBySpecialtyInput.setText("");
  }

  // Does nothing when no view has focus, because the keyboard is closed through the focused view's
  // window token.
  private void hideKeyboard() {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  // Styles one day by its day-of-month number only, so when the calendar also shows days from a
  // neighbouring month, a highlight for 5 matches the 5th of either month.
  public class DayHighlightDecorator implements DayViewDecorator {

    private final int dayOfMonth;
    private final int color;

    private final Calendar calendar = Calendar.getInstance();

    public DayHighlightDecorator(int dayOfMonth, int color) {
      this.dayOfMonth = dayOfMonth;
      this.color = color;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
      // A single Calendar is reused for every day checked, so each check copies into it instead of
      // allocating a new one.
      day.copyTo(this.calendar);
      return calendar.get(Calendar.DAY_OF_MONTH) == this.dayOfMonth;
    }

    @Override
    public void decorate(DayViewFacade view) {
      view.addSpan(new StyleSpan(Typeface.BOLD));
      view.addSpan(new ForegroundColorSpan(this.color));
    }
  }

  // One filter covers all eleven response actions handled by the receiver. From Android 13 the
  // export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other apps from sending these
  // actions here.
  private void registerReceivers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("especialidades_turnosonline");
    filter.addAction("especialistas_turnosonline");
    filter.addAction("ubicaciones_especialidad_turnosonline");
    filter.addAction("mis_turnos_turnosonline");
    filter.addAction("cancelar_turnosonline");
    filter.addAction("resolicitar_turnosonline");
    filter.addAction("ubicaciones_turnosonline");
    filter.addAction("fechas_disponibles_turnosonline");
    filter.addAction("fecha_horas_disponibles_turnosonline");
    filter.addAction("grabar_turno_turnosonline");
    filter.addAction("actualizar_datos_turnosonline");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  // Each case parses the extra stored under its own action name; a JSONException in any case ends
  // that case at the outer catch, leaving earlier UI changes in place.
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      try {
        RelativeLayout confirmacionTurno;
        RelativeLayout titTurno, fecTurno;
        switch (action) {
          case "especialidades_turnosonline":
            // The list sits under RespuestaEspecialidad, Especialidades, Especialidad and must be
            // an array here, otherwise getJSONArray throws and no specialties are shown.
            JSONArray specialties =
                new JSONObject(intent.getExtras().getString("especialidades_turnosonline"))
                    .getJSONObject("RespuestaEspecialidad").getJSONObject("Especialidades")
                    .getJSONArray("Especialidad");
            for (int i = 0; i < specialties.length(); i++) {
              // The specialty click handler maps a name back to its entry through indexOf on
              // specialtyNames, so each name must sit at the same position as its entry in specialties.
              specialtyNames.add(i, specialties.getJSONObject(i).getString("Especialidad"));
            }

            specialtiesArray = specialties;
            specialtiesAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, specialtyNames);
            specialtiesInput = findViewById(R.id.especialidades);
            specialtiesInput.setAdapter(specialtiesAdapter);
            // Opening the dropdown on touch shows every option without typing; returning false
            // lets the normal touch handling (focus, cursor) go on.
            specialtiesInput.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View view, MotionEvent motionEvent) {
                specialtiesInput.showDropDown();
                return false;
              }
            });
            specialtiesInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("especialidades", "click 1");
                String selection = (String) adapterView.getItemAtPosition(i);
                int pos = specialtyNames.indexOf(selection);
                try {
                  selectedSpecialty = specialties.getJSONObject(pos);
                  Log.e("especialidad", selectedSpecialty.toString());
                  Log.e("profesional", selectedProfessional.toString());
                  // With a professional but no location chosen, the professional's locations are
                  // offered next; otherwise locations for the specialty are requested and the
                  // by-specialty input is shown, which starts the specialty-first flow.
                  if (selectedProfessional.has("CodigoProfesional")
                      && !selectedLocation.has("CodigoUbicacion")) {
                    showLocations();
                  } else {
                    Log.e("ubicaciones", "habilito ubicaciones 2");
                    Log.e("especialidad elegida", selectedSpecialty.getString("CodigoEspecialidad"));
                    AppointmentApi.getLocationsBySpecialty(getApplicationContext(), selectedSpecialty.getString("CodigoEspecialidad"));
                    showLocationsBySpecialty();
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
            break;
          case "mis_turnos_turnosonline":
            try {
              // Fresh lists are built on each response so entries from an earlier response are
              // never mixed with the new ones.
              futureAppointments = new ArrayList<Appointment>();
              appointments = new ArrayList<Appointment>();
              int posOld = 0;
              int posFuture = 0;
              Log.e("arrayTurnos", appointments.toString());
              // TurnoPaciente may be a single object or an array, and both end up as an array.
              JSONObject turnosPaciente = new JSONObject(
                  intent.getExtras().getString("mis_turnos_turnosonline")).getJSONObject("RespuestaTurnoPaciente")
                  .getJSONObject("TurnosPaciente");
              JSONArray arrTurnos = turnosPaciente.optJSONArray("TurnoPaciente");
              if (arrTurnos == null) {
                arrTurnos = new JSONArray().put(turnosPaciente.getJSONObject("TurnoPaciente"));
              }
              for (int i = 0; i < arrTurnos.length(); i++) {
                JSONObject turno = (JSONObject) arrTurnos.get(i);
                // TipoTurno is compared in upper case, so "futuro" and "Futuro" both count as
                // upcoming; any other value is treated as past.
                if (turno.getString("TipoTurno").toUpperCase().equals("FUTURO")) {
                  futureAppointments.add(posFuture, new Appointment(turno));
                  posFuture++;
                } else {
                  appointments.add(posOld, new Appointment(turno));
                  posOld++;
                }
              }
              // Upcoming appointments first, then past ones from newest to oldest
              Collections.sort(appointments, Collections.reverseOrder());
              Collections.sort(futureAppointments);
              // The past appointments are appended after the upcoming ones, and the merged list
              // replaces appointments, which requestAppointment later scans.
              futureAppointments.addAll(appointments);
              appointments = futureAppointments;
              // A new adapter is created on each response, so the list view always shows the
              // latest merged list.
              appointmentsAdapter = new TurnoAdapter(getApplicationContext(), appointments);
              appointmentsList.setAdapter(appointmentsAdapter);
              AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
              };
              appointmentsAdapter.notifyDataSetChanged();
              appointmentsList.setOnItemClickListener(listener);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            break;
          case "cancelar_turnosonline":
            appointmentsAdapter.notifyDataSetChanged();
            Toast
                .makeText(getApplicationContext(), "El turno fue cancelado exitosamente.", Toast.LENGTH_SHORT)
                .show();
            break;
          // Two extras arrive: the available slots for the appointment being moved and, under
          // returnValue, that appointment's own data, which is kept for the confirm handler.
          case "resolicitar_turnosonline":
            JSONObject responseTD =
                new JSONObject(intent.getExtras().getString("resolicitar_turnosonline"));
            rescheduledAppointment = new JSONObject(intent.getExtras().getString("returnValue"));
            Log.e("response TD", responseTD.toString());
            Log.e("returnValue", rescheduledAppointment.toString());
            misTurnosLayout.setVisibility(View.GONE);
            // The form is reset before the text is prefilled, because resetRequestForm clears the
            // same inputs and would erase the prefilled values.
            resetRequestForm();
            solicitarLayout.setVisibility(View.VISIBLE);
            specialtiesInput.setText(rescheduledAppointment.getString("Especialidad"));
            professionalsInput.setText(rescheduledAppointment.getString("Profesional"));
            locationsInput.setText(rescheduledAppointment.getString("Ubicacion"));
            JSONObject responseTD2 =
                new JSONObject(intent.getExtras().getString("resolicitar_turnosonline"));

            JSONObject RespuestaTurnoDisponible2 = responseTD2
                .getJSONObject("RespuestaTurnoDisponible");
            JSONArray TurnoDisponible2 = RespuestaTurnoDisponible2.getJSONObject("TurnosDisponibles")
                .getJSONArray("TurnoDisponible");
            // Each slot adds its own CalendarDay, so a day with three slots appears three times in
            // availableDays; the decorators turn the list into a set.
            availableDays = new ArrayList<CalendarDay>();
            DateFormat bdFormat_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date dateH_2;
            Calendar calendar_2 = Calendar.getInstance();
            DateFormat dateFormat_2 = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat timeFormat_2 = new SimpleDateFormat("HH:mm");

            timesByDate = new HashMap<String, ArrayList<String>>(TurnoDisponible2.length());

            for (int i = 0; i < TurnoDisponible2.length(); i++) {
              Log.e("turnoD", TurnoDisponible2.getJSONObject(i).toString());
              try {
                dateH_2 = bdFormat_2.parse(TurnoDisponible2.getJSONObject(i).getString("FechaTurno"));
                calendar_2.setTime(dateH_2);
                // The key joins day and time, so a slot on some day at 09:30 is stored under that
                // day's "dd/MM/yyyy" followed by "-09:30", the same form the confirm handler
                // builds from selectedDate and selectedTime.
                String key = dateFormat_2.format(dateH_2);
                if (!timesByDate.containsKey(key)) {
                  timesByDate.put(key, new ArrayList<String>());
                }
                timesByDate.get(key).add(timeFormat_2.format(dateH_2));
                availableSlots.put(key + "-" + timeFormat_2.format(dateH_2), TurnoDisponible2.getJSONObject(i));
                Date datesito = calendar_2.getTime();
                availableDays.add(new CalendarDay(datesito));
              } catch (ParseException e) {
                e.printStackTrace();
              }
            }

            // The first slot's date is shown at once; with an empty array getJSONObject(0) throws
            // and the rest of this case, including the calendar setup, is skipped.
            try {
              showAvailableTimes(bdFormat_2.parse(TurnoDisponible2.getJSONObject(0).getString("FechaTurno")));
            } catch (ParseException e) {
              e.printStackTrace();
            }
            Log.e("HORARIOS", timesByDate.toString());

            calendarView.setVisibility(View.VISIBLE);

            // The calendar is clamped between the first and last entries, so the range fits the
            // slots only when the response lists them in date order.
            try {
              Date primeraFecha = bdFormat_2.parse(TurnoDisponible2.getJSONObject(0).getString("FechaTurno"));
              Date ultimaFecha = bdFormat_2.parse(TurnoDisponible2.getJSONObject(TurnoDisponible2.length() - 1).getString("FechaTurno"));
              calendarView.setSelectedDate(primeraFecha);
              MaterialCalendarView.StateBuilder rangeBuilder = calendarView.state().edit();
              rangeBuilder.setMinimumDate(primeraFecha);
              rangeBuilder.setMaximumDate(ultimaFecha);
              rangeBuilder.commit();
              calendarView.removeDecorators();
              calendarView.removeDecorator(new MainTurnosOnlineActivity.UnavailableDatesDecorator(availableDays));
              // The two decorators never overlap: one matches days in the list and the other
              // matches every day not in it.
              calendarView.addDecorator(new MainTurnosOnlineActivity.AvailableDatesDecorator(availableDays));
              calendarView.addDecorator(new MainTurnosOnlineActivity.UnavailableDatesDecorator(availableDays));
              int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
              if (calendarView.getSelectedDate() != null) {
                // The selected day's number is drawn in white so it stays readable over the
                // selection color.
                calendarView.addDecorator(new MainTurnosOnlineActivity.DayHighlightDecorator(calendarView.getSelectedDate()
                    .getDay(), color));
              }
            } catch (ParseException e) {
              e.printStackTrace();
            }
            break;
          // Only handled in the professional-first flow (by-specialty input hidden); Ubicacion may
          // be a single object or an array, and both are normalized to an array.
          case "ubicaciones_turnosonline":
            locationsAdapter.clear();
            JSONObject RespuestaUbicacion =
                new JSONObject(intent.getExtras().getString("ubicaciones_turnosonline")).getJSONObject("RespuestaUbicacion");
            Log.e("ubicacionesResponse", RespuestaUbicacion.toString());
            if (RespuestaUbicacion.has("Ubicaciones")
                && locationsBySpecialtyInput.getVisibility() == View.GONE) {
              if (RespuestaUbicacion.getJSONObject("Ubicaciones")
                  .get("Ubicacion") instanceof JSONArray) {
                locations = RespuestaUbicacion.getJSONObject("Ubicaciones")
                    .getJSONArray("Ubicacion");
              } else {
                locations = new JSONArray();
                locations.put(RespuestaUbicacion.getJSONObject("Ubicaciones")
                    .getJSONObject("Ubicacion"));
              }
              locationNames.clear();
              for (int i = 0; i < locations.length(); i++) {
                locationNames.add(i, locations.getJSONObject(i).getString("Ubicacion"));
              }
              Log.e("UBIC", locationNames.toString());

              // An ArrayAdapter built on a list uses that list as its data, so a later clear() on
              // this adapter also empties locationNames.
              locationsAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, locationNames);
              locationsInput.setAdapter(locationsAdapter);
            } else if (!RespuestaUbicacion.has("Ubicaciones")) {
              Toast.makeText(getApplicationContext(), "No se encontraron ubicaciones", Toast.LENGTH_SHORT).show();
            }
            break;
          // Fills the shared location adapter and attaches it to the by-specialty input, handling
          // a single Ubicacion object the same way as an array.
          case "ubicaciones_especialidad_turnosonline":
            locationsAdapter.clear();
            JSONObject RespuestaUbicacion2 =
                new JSONObject(intent.getExtras().getString("ubicaciones_especialidad_turnosonline")).getJSONObject("RespuestaUbicacion");
            Log.e("ubicaciones", RespuestaUbicacion2.toString());
            if (RespuestaUbicacion2.has("Ubicaciones")) {
              if (RespuestaUbicacion2.getJSONObject("Ubicaciones")
                  .get("Ubicacion") instanceof JSONArray) {
                locations = RespuestaUbicacion2.getJSONObject("Ubicaciones")
                    .getJSONArray("Ubicacion");
              } else {
                locations = new JSONArray();
                locations.put(RespuestaUbicacion2.getJSONObject("Ubicaciones")
                    .getJSONObject("Ubicacion"));
              }
              for (int i = 0; i < locations.length(); i++) {
                locationNames.add(i, locations.getJSONObject(i).getString("Ubicacion"));
                locationsAdapter.add(locationNames.get(i));
              }
              locationsBySpecialtyInput.setAdapter(locationsAdapter);
              locationsAdapter.notifyDataSetChanged();
              // Filtering with the input's current text refreshes the dropdown contents straight
              // away; the null listener means nothing runs when filtering ends.
              locationsAdapter.getFilter().filter(locationsBySpecialtyInput.getText(), null);
            } else {
              Toast.makeText(getApplicationContext(), "No se encontraron ubicaciones", Toast.LENGTH_SHORT).show();
            }
            break;
          case "especialistas_turnosonline":
            // When a specialty is already chosen, the professional input is cleared and focused so
            // the user picks from the list that follows.
            if (selectedSpecialty.has("CodigoEspecialidad")) {
              professionalsInput.requestFocus();
              professionalsInput.setText("");
            }
            JSONObject RespuestaProfesional =
                new JSONObject(intent.getExtras().getString("especialistas_turnosonline")).getJSONObject("RespuestaProfesional");
            // Profesional may be a single object or an array; both become the professionals array
            // used by the professional click handler.
            if (RespuestaProfesional.has("Profesionales")) {
              if (RespuestaProfesional.getJSONObject("Profesionales")
                  .get("Profesional") instanceof JSONArray) {
                professionals = RespuestaProfesional.getJSONObject("Profesionales")
                    .getJSONArray("Profesional");
              } else {
                professionals = new JSONArray();
                professionals.put(RespuestaProfesional.getJSONObject("Profesionales")
                    .getJSONObject("Profesional"));
              }
              loadedProfessionals = professionals;
              professionalNames.clear();
              for (int i = 0; i < professionals.length(); i++) {
                professionalNames.add(i, professionals.getJSONObject(i).getString("Profesional"));
              }
              professionalsAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, professionalNames);
              Log.e("length prof", String.valueOf(professionals.length()));

              // A single professional in the professional-first flow is selected automatically and
              // the location input is shown, which skips one tap.
              if (professionals.length() == 1 && locationsBySpecialtyInput.getVisibility() == View.GONE) {
                selectedProfessional = professionals.getJSONObject(0);
                locationsInput.setVisibility(View.VISIBLE);
                locationsInput.requestFocus();
              }

              Log.e("HOLA", "pasaba x aca :  " + professionalNames.toString());

              professionalsInput.setAdapter(professionalsAdapter);

              // The loading overlay is hidden only when professionals arrive; an empty response
              // shows a toast and leaves the overlay as it was.
              RelativeLayout loading = findViewById(R.id.loading);
              loading.setVisibility(View.GONE);
            } else {
              Toast.makeText(getApplicationContext(),
                  "No se encontraron profesionales que coincidan con su búsqueda", Toast.LENGTH_SHORT).show();
            }
            break;
          // The success toast follows the try block, so it is shown even when the response fails
          // to parse.
          case "actualizar_datos_turnosonline":
            try {
              JSONObject updateResponse =
                  new JSONObject(intent.getExtras().getString("actualizar_datos_turnosonline"));
              Log.e("Resp Actualizar", updateResponse.toString());
            } catch (JSONException e) {
              e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), "Se actualizaron los datos correctamente", Toast.LENGTH_SHORT)
                .show();
            break;
          // Takes the slots for the tapped day, which may be one object or an array, and rebuilds
          // timesByDate and availableSlots before showing the first slot's times.
          case "fecha_horas_disponibles_turnosonline":
            JSONObject RespuestaTurnoDisponible =
                new JSONObject(intent.getExtras().getString("fecha_horas_disponibles_turnosonline")).getJSONObject("RespuestaTurnoDisponible");
            JSONArray turnoD_1 = new JSONArray();
            if (RespuestaTurnoDisponible.has("TurnosDisponibles")) {
              JSONObject TurnosDisponibles =
                  RespuestaTurnoDisponible.getJSONObject("TurnosDisponibles");
              if (TurnosDisponibles.get("TurnoDisponible") instanceof JSONArray) {
                turnoD_1 = TurnosDisponibles.getJSONArray("TurnoDisponible");
              } else {
                turnoD_1.put(TurnosDisponibles.getJSONObject("TurnoDisponible"));
              }
            }
            if (turnoD_1.length() > 0) {
              Date dateH_1;
              Calendar calendar_1 = Calendar.getInstance();
              DateFormat bdFormat_1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
              DateFormat dateFormat_1 = new SimpleDateFormat("dd/MM/yyyy");
              DateFormat timeFormat_1 = new SimpleDateFormat("HH:mm");

              // Replaced per response, so it only ever holds the times of the latest day asked
              // for.
              timesByDate = new HashMap<String, ArrayList<String>>(turnoD_1.length());

              for (int i = 0; i < turnoD_1.length(); i++) {
                Log.e("turnoD", turnoD_1.getJSONObject(i).toString());
                try {
                  dateH_1 = bdFormat_1.parse(turnoD_1.getJSONObject(i).getString("FechaTurno"));
                  calendar_1.setTime(dateH_1);
                  String key = dateFormat_1.format(dateH_1);
                  if (!timesByDate.containsKey(key)) {
                    timesByDate.put(key, new ArrayList<String>());
                  }
                  timesByDate.get(key).add(timeFormat_1.format(dateH_1));
                  availableSlots.put(key + "-" + timeFormat_1.format(dateH_1), turnoD_1.getJSONObject(i));
                } catch (ParseException e) {
                  e.printStackTrace();
                }
              }

              try {
                showAvailableTimes(bdFormat_1.parse(turnoD_1.getJSONObject(0).getString("FechaTurno")));
              } catch (ParseException e) {
                e.printStackTrace();
              }
            } else {
              Toast.makeText(getApplicationContext(), "Sin turnos disponibles para el dia elegido", Toast.LENGTH_SHORT).show();
            }
            break;
          // Turns the month's available dates (field Fecha) into availableDays and redraws the
          // calendar decorators from them.
          case "fechas_disponibles_turnosonline":
            JSONObject RespuestaFechaDisponible =
                new JSONObject(intent.getExtras().getString("fechas_disponibles_turnosonline")).getJSONObject("RespuestaFechaDisponible");
            JSONArray TurnoDisponible3 = new JSONArray();
            if (RespuestaFechaDisponible.has("FechasDisponibles")) {
              JSONObject TurnosDisponibles =
                  RespuestaFechaDisponible.getJSONObject("FechasDisponibles");
              if (TurnosDisponibles.get("FechaDisponible") instanceof JSONArray) {
                TurnoDisponible3 = TurnosDisponibles.getJSONArray("FechaDisponible");
              } else {
                TurnoDisponible3.put(TurnosDisponibles.getJSONObject("FechaDisponible"));
              }
            }
            // Reset even when the response is empty; an empty list makes the unavailable decorator
            // match every day, so the whole month is shown disabled and struck through.
            availableDays = new ArrayList<CalendarDay>();
            if (TurnoDisponible3.length() > 0) {
              DateFormat bdFormat_3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
              Date dateH_3;
              Calendar calendar_3 = Calendar.getInstance();

              for (int i = 0; i < TurnoDisponible3.length(); i++) {
                Log.e("turnoD", TurnoDisponible3.getJSONObject(i).toString());
                try {
                  dateH_3 = bdFormat_3.parse(TurnoDisponible3.getJSONObject(i).getString("Fecha"));
                  calendar_3.setTime(dateH_3);
                  Date date_3 = calendar_3.getTime();
                  availableDays.add(new CalendarDay(date_3));
                } catch (ParseException e) {
                  e.printStackTrace();
                }
              }
            }
            // All decorators are removed and the calendar is redrawn before the new set is added,
            // so days from the previous month's state do not keep their old look.
            calendarView.removeDecorators();
            calendarView.invalidateDecorators();
            Log.e("widget", "cambiando fechas");
            calendarView.addDecorator(new MainTurnosOnlineActivity.UnavailableDatesDecorator(availableDays));
            calendarView.addDecorator(new MainTurnosOnlineActivity.AvailableDatesDecorator(availableDays));
            int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
            if (calendarView.getSelectedDate() != null) {
              calendarView.addDecorator(new MainTurnosOnlineActivity.DayHighlightDecorator(calendarView.getSelectedDate().getDay(), color));
            }
            calendarView.setVisibility(View.VISIBLE);

            break;
          // Fills the confirmation card, preferring the rescheduled appointment's fields, then
          // clears the selection, hides the form, refreshes push registration and reloads the
          // patient's appointments.
          case "grabar_turno_turnosonline":
            TextView turnoConfirmadoEsp =
                findViewById(R.id.nombre_esp_turno);
            Log.e("turno_resolicitado", rescheduledAppointment.toString());
            // Uses the rescheduled specialty first; otherwise DescripcionEspecialidad, which
            // specialties taken from a professional carry, and failing that Especialidad from the
            // general specialty list.
            turnoConfirmadoEsp
                .setText(rescheduledAppointment.has("Especialidad") ? rescheduledAppointment.getString("Especialidad") : selectedSpecialty.has("DescripcionEspecialidad") ? selectedSpecialty
                    .getString("DescripcionEspecialidad") : selectedSpecialty.getString("Especialidad"));
            TextView turnoConfirmadoMedNombre =
                findViewById(R.id.nombre_prof_turno);
            turnoConfirmadoMedNombre.setText(rescheduledAppointment.has("Profesional") ? rescheduledAppointment.getString("Profesional") : selectedProfessional.getString("Profesional"));
            TextView turnoConfirmadoUb =
                findViewById(R.id.nombre_ubi_turno);
            turnoConfirmadoUb.setText(rescheduledAppointment.has("Ubicacion") ? rescheduledAppointment.getString("Ubicacion") : selectedLocation.getString("Ubicacion"));
            TextView turnoConfirmadoFec =
                findViewById(R.id.nombre_fec_turno);
            // selectedDate is set by showAvailableTimes before any booking; the card shows it as
            // "dd/MM/yyyy - HH:mm".
            turnoConfirmadoFec
                .setText(new SimpleDateFormat("dd/MM/yyyy").format(selectedDate) + " - " + selectedTime.toString());
            // The selection is cleared so the next booking starts empty and the confirm checks
            // apply again.
            selectedDate = null;
            selectedTime = "";
            locationsInput.setText("");
            selectedLocation = new JSONObject();
            professionalsInput.setText("");
            selectedProfessional = new JSONObject();
            specialtiesInput.setText("");
            selectedSpecialty = new JSONObject();
            titTurno = findViewById(R.id.tit_horarios_container);
            RelativeLayout horariosTurno =
                findViewById(R.id.horarios_container);
            RelativeLayout confirmarTurno =
                findViewById(R.id.confirmar_container);
            fecTurno = findViewById(R.id.calendar_container);
            fecTurno.setVisibility(View.GONE);
            fecTurno.setVisibility(View.GONE);
            titTurno.setVisibility(View.GONE);
            horariosTurno.setVisibility(View.GONE);
            confirmarTurno.setVisibility(View.GONE);
            confirmacionTurno = findViewById(R.id.turno_confirmado_container);
            solicitarLayout.setVisibility(View.GONE);
            confirmacionTurno.setVisibility(View.VISIBLE);
            // If no push id is stored, registration starts in the background; updateAppointments
            // is still called with the id read now, which may be empty because registration
            // finishes later.
            messagingClient = GoogleCloudMessaging.getInstance(getApplicationContext());
            String registrationId = RegistrationStore.getRegistrationId(getApplicationContext());
            if (registrationId.isEmpty()) {
              registerForPush();
            }
            AppointmentApi.updateAppointments(getApplicationContext(), patient.getString("CodigoPaciente"), registrationId);
            // The list is emptied and requested again; the mis_turnos response then installs a new
            // adapter with the saved appointment in it.
            appointmentsAdapter.clear();
            AppointmentApi.getPatientAppointments(getApplicationContext(), patient.getString("CodigoPaciente"));
            // Emptying this object sends the next confirm back to the new-booking path.
            rescheduledAppointment = new JSONObject();
            break;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  // Enables and styles, in bold and the main color, the days in the given list; the HashSet lookup
  // depends on CalendarDay equality for the same date.
  public class AvailableDatesDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> availableDates;

    public AvailableDatesDecorator(ArrayList<CalendarDay> dates) {
      availableDates = new HashSet<CalendarDay>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
      return availableDates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
      view.setDaysDisabled(false);
      view.addSpan(new StyleSpan(Typeface.BOLD));
      view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer)));
    }
  }

  // Takes the available days and decorates every day not in them: disabled, gray and struck
  // through.
  public class UnavailableDatesDecorator implements DayViewDecorator {

    private HashSet<CalendarDay> unavailableDates;

    public UnavailableDatesDecorator(ArrayList<CalendarDay> dates) {
      unavailableDates = new HashSet<CalendarDay>(dates);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
      return !unavailableDates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
      view.setDaysDisabled(true);
      view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.caldroid_darker_gray)));
      view.addSpan(new StrikethroughSpan());
    }
  }

  // Order matters: receivers are registered before any request, the locale is set before the
  // layout is inflated, the patient is loaded before the greetings are set, and views are bound
  // before listeners are attached.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    NetworkHelper.isNetworkAvailable(getApplicationContext());

    // Registered before the API calls below so their responses have a receiver waiting.
    registerReceivers();
    // The Spanish default locale also decides the month names that showAvailableTimes reads from
    // DateFormatSymbols, for example "marzo".
    Locale spanish = new Locale("es");
    Locale.setDefault(spanish);

    // The base context's resources get the Spanish configuration before setContentView, so the
    // inflated layout uses Spanish resources.
    Configuration config = new Configuration();
    config.locale = spanish;
    getBaseContext().getResources()
        .updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    setContentView(R.layout.activity_main_turnos_online);

    this.calendarView = findViewById(R.id.calendario);
    this.calendarView.setSelectionColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH is 0-based, so March (2) becomes "3" for the API.
    this.currentMonth = String.valueOf(cal.get(Calendar.MONTH) + 1);
    this.currentYear = String.valueOf(cal.get(Calendar.YEAR));
    // Selectable range: from the first day of this month to six months ahead
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
    Date dateS = cal.getTime();
    // Six months are added to the first of the month, so a start on the 1st of January gives an
    // end on the 1st of July.
    cal.add(Calendar.MONTH, 6);
    Date dateE = cal.getTime();

    this.calendarView.clearSelection();
    MaterialCalendarView.StateBuilder rangeBuilder = this.calendarView.state().edit();
    rangeBuilder.setMinimumDate(dateS);
    rangeBuilder.setMaximumDate(dateE);
    rangeBuilder.commit();
    // A tap rebuilds all decorators so the white highlight moves to the new day, then asks for
    // that day's times as "yyyy-MM-dd" with the current professional, specialty and location.
    this.calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
      @Override
      public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
        widget.removeDecorators();
        widget.addDecorator(new MainTurnosOnlineActivity.AvailableDatesDecorator(availableDays));
        widget.addDecorator(new MainTurnosOnlineActivity.UnavailableDatesDecorator(availableDays));
        widget.addDecorator(new MainTurnosOnlineActivity.DayHighlightDecorator(date.getDay(), color));
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        AppointmentApi.getAvailableTimes(getApplicationContext(), selectedProfessional, selectedSpecialty, selectedLocation, dateFormat.format(date.getDate()));
      }
    });
    // Paging the calendar updates the stored month and year and asks for that month's available
    // dates with the current selection.
    this.calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
      @Override
      public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        final Date time = date.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        currentMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        currentYear = String.valueOf(calendar.get(Calendar.YEAR));
        AppointmentApi.getAvailableDates(getApplicationContext(), selectedProfessional, selectedSpecialty, selectedLocation, currentMonth, currentYear);
      }
    });
    TextView holaAnimado = findViewById(R.id.hola);
    TextView hola = findViewById(R.id.hola2);
    this.availableTimesTitle = findViewById(R.id.horarios_dia);

    // The stored user info must parse as JSON and carry Nombre; otherwise the user is logged out
    // and onCreate returns before any view is bound.
    String elpaciente = UserPreferences.getUserInfo(getApplicationContext());
    try {
      patient = new JSONObject(elpaciente);
      Log.e("PACIENTE", patient.toString());
      if (!patient.has("Nombre")) {
        UserPreferences.logout(getApplicationContext());
        finish();
        return;
      }
      loadPatientData();
      // The greeting falls back to the surname when the first name is an empty string; both
      // greeting views get the same text.
      if (patient.getString("Nombre").equals("")) {
        holaAnimado.setText("Hola, " + StringUtils.toTitleCase(patient.getString("Apellido")));
        hola.setText("Hola, " + StringUtils.toTitleCase(patient.getString("Apellido")));
      } else {
        holaAnimado.setText("Hola, " + StringUtils.toTitleCase(patient.getString("Nombre")));
        hola.setText("Hola, " + StringUtils.toTitleCase(patient.getString("Nombre")));
      }
      // Loads specialties, all active professionals and the patient's appointments, then registers
      // for push when no id is stored and sends the id read here.
      AppointmentApi.getSpecialties(getApplicationContext(), patient.getString("CodigoPaciente"));
      AppointmentApi.getActiveProfessionals(getApplicationContext(), "");
      AppointmentApi.getPatientAppointments(getApplicationContext(), patient.getString("CodigoPaciente"));
      messagingClient = GoogleCloudMessaging.getInstance(this);
      String registrationId = RegistrationStore.getRegistrationId(getApplicationContext());
      if (registrationId.isEmpty()) {
        registerForPush();
      }
      AppointmentApi.updateAppointments(getApplicationContext(), patient.getString("CodigoPaciente"), registrationId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // loadPatientData looks up its own views, which is why it can run before these fields are
    // bound.
    bindViews();
    setupMenuButtons();

    // An intent with action "turnos_online" opens straight on the appointments panel with its menu
    // button highlighted, just as tapping that button would.
    if (getIntent().getAction() != null && getIntent().getAction().equals("turnos_online")) {
      solicitarButton.setBackgroundColor(Color.WHITE);
      misDatosButton.setBackgroundColor(Color.WHITE);
      misTurnosButton.setBackgroundColor(Color.WHITE);
      salirButton.setBackgroundColor(Color.WHITE);
      solicitarButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
      misDatosButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
      misTurnosButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
      salirButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.main_hacer));
      RelativeLayout confirmacionTurno2 = findViewById(R.id.turno_confirmado_container);
      confirmacionTurno2.setVisibility(View.GONE);
      solicitarLayout.setVisibility(View.GONE);
      misDatosLayout.setVisibility(View.GONE);
      misTurnosLayout.setVisibility(View.VISIBLE);
      Button btn = findViewById(R.id.misturnos_btn);
      btn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
          R.color.main_hacer));
      btn.setTextColor(Color.WHITE);
    }

    saveDataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          patient.put("TelefonoMovil", telEditText.getText());
          Log.e("TEL", telTextView.getText().toString());
          patient.put("Mail", emailEditText.getText());

          AppointmentApi.updateContactData(getApplicationContext(), patient);

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    // Swaps the label's and editor's visibilities; when leaving edit mode, the edited text is
    // first copied into the label and the keyboard is closed.
    nyapEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int at = nyapTextView.getVisibility();
        int et = nyapEditText.getVisibility();
        if (et == View.VISIBLE) {
          nyapTextView.setText(nyapEditText.getText().toString());
          hideKeyboard();
        }
        nyapTextView.setVisibility(et);
        nyapEditText.setVisibility(at);
      }
    });
    // Same toggle as the name field, for the document number.
    dniEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int at = dniTextView.getVisibility();
        int et = dniEditText.getVisibility();
        if (et == View.VISIBLE) {
          dniTextView.setText(dniEditText.getText().toString());
          hideKeyboard();
        }
        dniTextView.setVisibility(et);
        dniEditText.setVisibility(at);
      }
    });
    telEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int at = telTextView.getVisibility();
        int et = telEditText.getVisibility();
        if (et == View.VISIBLE) {
          telTextView.setText(StringUtils.maskEnd(telEditText.getText().toString()));
          telTextView.setText(telEditText.getText().toString());
          hideKeyboard();
        }
        telTextView.setVisibility(et);
        telEditText.setVisibility(at);
      }
    });
    // Same toggle for the email; the label ends up showing the edited text.
    emailEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int at = emailTextView.getVisibility();
        int et = emailEditText.getVisibility();
        if (et == View.VISIBLE) {
          emailTextView.setText(StringUtils.maskEmail(emailEditText.getText().toString()));
          emailTextView.setText(emailEditText.getText().toString());
          hideKeyboard();
        }
        emailTextView.setVisibility(et);
        emailEditText.setVisibility(at);
      }
    });

    // Validates the selection in a fixed order and stops at the first missing item with a toast.
    // New bookings go through requestAppointment; reschedules copy the chosen slot's fields into
    // rescheduledAppointment and save it.
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.e("confirmar_btn", "m hicieron click");
        // A rescheduled appointment carries Especialidad, so its absence means a new booking built
        // from the current selection.
        if (!rescheduledAppointment.has("Especialidad")) {
          Log.e("confirmar_btn", "vino por el ese");
          JSONObject body = new JSONObject();
          if (!selectedSpecialty.has("CodigoEspecialidad")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una especialidad para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (!selectedProfessional.has("CodigoProfesional")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una profesional para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (!selectedLocation.has("CodigoUbicacion")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una ubicación para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (selectedDate == null) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una fecha", Toast.LENGTH_SHORT).show();
            return;
          }
          if (selectedTime.equals("")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar un horario", Toast.LENGTH_SHORT).show();
            return;
          }
          // A missing CodigoPaciente falls through to the error toast and logout at the end of
          // this handler.
          if (patient.has("CodigoPaciente")) {
            requestAppointment(body);
            return;
          }
        } else {
          // Rescheduling checks the codes stored in the appointment being moved, not the current
          // form selection.
          if (!rescheduledAppointment.has("CodigoEspecialidad")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una especialidad para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (!rescheduledAppointment.has("CodigoProfesional")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una profesional para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (!rescheduledAppointment.has("CodigoUbicacion")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una ubicación para continuar", Toast.LENGTH_SHORT).show();
            return;
          }
          if (selectedDate == null) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar una fecha", Toast.LENGTH_SHORT).show();
            return;
          }
          if (selectedTime.equals("")) {
            Toast.makeText(getApplicationContext(),
                "Debe seleccionar un horario", Toast.LENGTH_SHORT).show();
            return;
          }
          if (patient.has("CodigoPaciente")) {
            // Builds the same "dd/MM/yyyy-HH:mm" key the slot responses used, for example the
            // chosen day followed by "-09:30".
            String key = new SimpleDateFormat("dd/MM/yyyy").format(selectedDate);
            try {
              JSONObject slot = availableSlots.get(key + "-" + selectedTime.toString());
              rescheduledAppointment.put("Dia", slot.getString("Dia"));
              rescheduledAppointment.put("FechaTurno", slot.getString("FechaTurno"));
              rescheduledAppointment.put("Fecha", slot.getString("Fecha"));
              rescheduledAppointment.put("Hora", slot.getString("Hora"));
              rescheduledAppointment.put("CodigoDia", slot.getString("CodigoDia"));
              rescheduledAppointment.put("CodigoTurno", slot.getString("CodigoTurno"));
            } catch (JSONException e) {
              e.printStackTrace();
            }
            // The confirm button is handed to saveAppointment along with the appointment data.
            AppointmentApi.saveAppointment(getApplicationContext(), rescheduledAppointment, confirmButton);
            Log.e("esp2", professionalsInput.getText().toString());
            return;
          }
        }
        // Reached only when patient lacks CodigoPaciente, which is treated as a lost login.
        Toast.makeText(getApplicationContext(),
            "ERROR: No se encuentra logueado, por favor vuelva a ingresar", Toast.LENGTH_SHORT).show();
        UserPreferences.logout(getApplicationContext());
        finish();
      }
    });

    // Starts with the empty adapter from bindViews; the especialistas response replaces it.
    professionalsInput.setAdapter(professionalsAdapter);
    professionalsInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        professionalsInput.showDropDown();
        return false;
      }
    });
    // A professional tap leads to one of three things: dates (specialty and by-specialty location
    // already chosen), the location input (specialty chosen in the professional flow), or that
    // professional's own specialties. Each path then requests the professional's locations.
    professionalsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String selection = (String) adapterView.getItemAtPosition(position);
        int pos = professionalNames.indexOf(selection);
        try {
          selectedProfessional = professionals.getJSONObject(pos);
          if (selectedSpecialty.has("Especialidad")
              && locationsBySpecialtyInput.getVisibility() == View.VISIBLE) {
            AppointmentApi.getAvailableDates(getApplicationContext(), selectedProfessional, selectedSpecialty, selectedLocation, currentMonth, currentYear);
            hideKeyboard();
          } else if (selectedSpecialty.has("Especialidad")
              && locationsBySpecialtyInput.getVisibility() == View.GONE) {
            showLocations();
          } else {
            // With no specialty yet, the specialty dropdown is rebuilt from this professional's
            // MedicoEspecialidad entries, which may be one object or an array.
            Log.e("Profesional", selectedProfessional.getJSONObject("Especialidades").toString());
            specialtyNames = new ArrayList<String>();
            JSONArray professionalSpecialties;
            if (selectedProfessional.getJSONObject("Especialidades").get("MedicoEspecialidad") instanceof JSONArray) {
              professionalSpecialties = selectedProfessional.getJSONObject("Especialidades")
                  .getJSONArray("MedicoEspecialidad");
            } else {
              professionalSpecialties = new JSONArray();
              professionalSpecialties.put(selectedProfessional.getJSONObject("Especialidades")
                  .getJSONObject("MedicoEspecialidad"));
            }
            for (int i = 0; i < professionalSpecialties.length(); i++) {
              specialtyNames.add(i, professionalSpecialties.getJSONObject(i).getString("DescripcionEspecialidad"));
            }
            specialtiesAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, specialtyNames);
            specialtiesInput = findViewById(R.id.especialidades);
            specialtiesInput.setAdapter(specialtiesAdapter);
            specialtiesInput.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View view, MotionEvent motionEvent) {
                specialtiesInput.showDropDown();
                return false;
              }
            });
            // A final copy lets the listener below map a name back to this professional's
            // specialty entry.
            final JSONArray specialtiesOfProfessional = professionalSpecialties;
            specialtiesInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> specialtyView, View itemView, int specialtyPosition, long specialtyId) {
                Log.e("especialidades", "click 2");
                String specialtySelection = (String) specialtyView.getItemAtPosition(specialtyPosition);
                try {
                  AppointmentApi.getSpecialties(getApplicationContext(), patient.getString("CodigoPaciente"));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                int specialtyIndex = specialtyNames.indexOf(specialtySelection);
                try {
                  selectedSpecialty = specialtiesOfProfessional.getJSONObject(specialtyIndex);
                  Log.e("especialidad!", selectedSpecialty.toString());
                  if (selectedProfessional.has("CodigoProfesional")) {
                    showLocations();
                  } else {
                    professionalsInput.requestFocus();
                    professionalsInput.setText("");
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            });
            Log.e("length especialidades", String.valueOf(professionalSpecialties.length()));
            // A professional with one specialty gets it selected automatically, and the location
            // input is shown next; otherwise focus moves to the specialty input.
            if (professionalSpecialties.length() == 1) {
              selectedSpecialty = professionalSpecialties.getJSONObject(0);
              specialtiesInput.setText(specialtyNames.get(0));
              locationsInput.setVisibility(View.VISIBLE);
              locationsInput.requestFocus();
            } else {
              specialtiesInput.requestFocus();
            }
          }
          // Runs after any of the three branches; the ubicaciones response fills locationsInput
          // unless the by-specialty input is visible.
          AppointmentApi.getProfessionalLocations(getApplicationContext(), selectedProfessional.getString("CodigoProfesional"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    locationsInput.setAdapter(locationsAdapter);
    locationsInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        locationsInput.showDropDown();
        return false;
      }
    });
    // Choosing a location completes the professional-first selection, so the current month's
    // available dates are requested.
    locationsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String selection = (String) adapterView.getItemAtPosition(position);
        int pos = locationNames.indexOf(selection);
        try {
          selectedLocation = locations.getJSONObject(pos);
          hideKeyboard();
          Log.e("PPROF", selectedProfessional.toString());
          AppointmentApi.getAvailableDates(getApplicationContext(), selectedProfessional, selectedSpecialty, selectedLocation, currentMonth, currentYear);
          hideKeyboard();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    locationsBySpecialtyInput.setAdapter(locationsAdapter);
    locationsBySpecialtyInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        locationsBySpecialtyInput.showDropDown();
        return false;
      }
    });
    // In the specialty-first flow, choosing a location requests the professionals for that
    // specialty and location; the especialistas response fills the professional dropdown.
    locationsBySpecialtyInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String selection = (String) adapterView.getItemAtPosition(position);
        int pos = locationNames.indexOf(selection);
        try {
          Log.e("ubicaciones", locations.toString());
          Log.e("pos", String.valueOf(pos));
          selectedLocation = locations.getJSONObject(pos);
          hideKeyboard();
          Log.e("PPROF", selectedLocation.toString());
          AppointmentApi.getProfessionals(getApplicationContext(),
              selectedSpecialty.getString("CodigoEspecialidad"),
              selectedLocation.getString("CodigoUbicacion"));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

    setupActionBar();
  }

  // Alpha 255 makes the header drawable fully opaque before it becomes the action bar background.
  private void setupActionBar() {
    Drawable d = getResources().getDrawable(R.drawable.header_hacer_collapsed);
    d.setAlpha(255);
    getActionBar().setBackgroundDrawable(d);
    getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
  }

  // Registers in the background with the project id resource and stores the token; failures are
  // printed and nothing is stored. The token is only saved here, and later updateAppointments
  // calls read it from the store.
  private void registerForPush() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... voids) {
        try {
          String token = messagingClient.register(getApplicationContext().getResources().getString(R.string.__project_id));
          RegistrationStore.saveRegistrationId(getApplicationContext(), token);
          return null;
        } catch (Exception ex) {
          ex.printStackTrace();
          return null;
        }
      }
    }.execute();
  }

  // The activity itself handles the four menu buttons through its onClick switch.
  private void setupMenuButtons() {
    this.solicitarButton = findViewById(R.id.solicitar_btn);
    this.misDatosButton = findViewById(R.id.misdatos_btn);
    this.misTurnosButton = findViewById(R.id.misturnos_btn);
    this.salirButton = findViewById(R.id.salir_btn);
    this.solicitarButton.setOnClickListener(this);
    this.misDatosButton.setOnClickListener(this);
    this.misTurnosButton.setOnClickListener(this);
    this.salirButton.setOnClickListener(this);
  }

  // Fills each "mis datos" label and its editor from patient; phone and email labels go through
  // StringUtils masking while the editors get the raw values. A missing key throws, and onCreate's
  // catch then skips the greeting and the initial requests.
  private void loadPatientData() throws JSONException {
    Log.e("Elpaciente", patient.toString());
    // llenar el nombre
    EditText ed = findViewById(R.id.nyap_et);
    TextView tv = findViewById(R.id.nyap_tv);
    // Name and surname are joined with a single space.
    String nyap = this.patient.getString("Nombre") + " "
        + this.patient.getString("Apellido");
    tv.setText(nyap);
    ed.setText(nyap);
    // llenar el dni
    tv = findViewById(R.id.dni_tv);
    ed = findViewById(R.id.dni_et);
    tv.setText(this.patient.getString("Documento"));
    ed.setText(this.patient.getString("Documento"));
    // llenar el tel
    tv = findViewById(R.id.tel_tv);
    ed = findViewById(R.id.tel_et);
    tv.setText(StringUtils.maskEnd(patient.getString("TelefonoMovil")));
    ed.setText(this.patient.getString("TelefonoMovil"));
    // llenar el email
    tv = findViewById(R.id.email_tv);
    ed = findViewById(R.id.email_et);
    tv.setText(StringUtils.maskEmail(this.patient.getString("Mail")));
    ed.setText(this.patient.getString("Mail"));
  }

  // body arrives empty and is filled with action GrabarTurno plus the professional, specialty,
  // location, patient and slot fields.
  private void requestAppointment(JSONObject body) {
    Log.e("Esp", selectedSpecialty.toString());
    // Stays empty when no specialty code is set, and the loop below then compares codes against an
    // empty string.
    String codEsp = "";
    try {
      if (selectedSpecialty.has("CodigoEspecialidad")) {
        codEsp = selectedSpecialty.getString("CodigoEspecialidad");
      }
    } catch(JSONException ignored){}
    Date currentDate = new Date();
    // Only one pending appointment per specialty is allowed
    for (int i = 0; i < appointments.size(); i++) {
      Appointment turno = appointments.get(i);
      // Only appointments whose date parses as "yyyy-MM-dd" and lies after now block the booking;
      // one dated today parses to midnight, which is before now, so it does not block.
      if (turno.getSpecialtyCode().equals(codEsp)) {
        String dateStr = turno.getAppointmentDate();
        DateFormat bdFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
          Date date = bdFormat.parse(dateStr);
          if (date.after(currentDate)) {
            Toast.makeText(
                    getApplicationContext(),
                    "Usted ya cuenta con un turno a cumplir para la especialidad seleccionada",
                    Toast.LENGTH_LONG)
                .show();
            return;
          }
        } catch (ParseException e) {
        }
      }
    }
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    String key = dateFormat.format(selectedDate);
    // The slot comes from availableSlots under the chosen date and time; its codes and texts are
    // copied into the body below.
    JSONObject slot = availableSlots.get(key + "-" + selectedTime.toString());
    Log.e("Turno", slot.toString());
    try {
      body.put("action", "GrabarTurno");
      body.put("CodigoProfesional", selectedProfessional.getString("CodigoProfesional"));
      body.put("Profesional", selectedProfessional.getString("Profesional"));
      body.put("TextoProfesional", selectedProfessional.getString("Profesional"));
      body.put("TextoMailProfesional",
          slot.getString("TextoMailProfesional"));
      body.put("CodigoEspecialidad", selectedSpecialty.getString("CodigoEspecialidad"));
      // Specialties from the general list carry Especialidad and those taken from a professional
      // carry DescripcionEspecialidad, so the name is taken from whichever is present.
      if (selectedSpecialty.has("Especialidad")) {
        body.put("Especialidad", selectedSpecialty.getString("Especialidad"));
      } else if (selectedSpecialty.has("DescripcionEspecialidad")) {
        body.put("Especialidad",
            selectedSpecialty.getString("DescripcionEspecialidad"));
      }
      // get keeps the raw JSON value, so CodigoSubEspecialidad is passed on with its original
      // type.
      body.put("CodigoSubEspecialidad",
          slot.get("CodigoSubEspecialidad"));
      if (selectedSpecialty.has("SubEspecialidad")) {
        body.put("SubEspecialidad", selectedSpecialty.getString("SubEspecialidad"));
      } else if (selectedSpecialty.has("DescripcionSubEspecialidad")) {
        body.put("SubEspecialidad",
            selectedSpecialty.getString("DescripcionSubEspecialidad"));
      }
      body.put("CodigoServicio",
          slot.getString("CodigoServicio"));
      body.put("CodigoDia", slot.getString("CodigoDia"));
      body.put("CodigoTurno", slot.getString("CodigoTurno"));
      body.put("Ubicacion", this.selectedLocation.getString("Ubicacion"));
      body.put("CodigoUbicacion",
          this.selectedLocation.getString("CodigoUbicacion"));
      body.put("CodigoPaciente", this.patient.getString("CodigoPaciente"));
      body.put("CodigoPersona", this.patient.getString("CodigoPersona"));
      body.put("CodigoCobertura",
          this.patient.getString("CodigoCobertura"));
      body.put("CodigoPlan", this.patient.getString("CodigoPlan"));
      body.put("Apellido", this.patient.getString("Apellido"));
      body.put("Nombre", this.patient.getString("Nombre"));
      body.put("Sexo", this.patient.getString("Sexo"));
      body.put("Documento", this.patient.getString("Documento"));
      body.put("FechaNacimiento",
          this.patient.getString("FechaNacimiento"));
      body.put("Mail", this.patient.getString("Mail"));
      // The patient's document number doubles as the user name in the request.
      body.put("Usuario", this.patient.getString("Documento"));
      body.put("Dia", slot.getString("Dia"));
      body.put("FechaTurno", slot.getString("FechaTurno"));
      body.put("Fecha", slot.getString("Fecha"));
      body.put("Hora", slot.getString("Hora"));
      Log.e("body de turno", body.toString());
      AppointmentApi.saveAppointment(getApplicationContext(), body, confirmButton);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // Clearing the adapters also empties the name lists they were built on; the location inputs are
  // hidden and specialties, professionals and appointments are requested again. specialtiesInput
  // must already be assigned.
  private void resetRequestForm() {
    this.specialtiesAdapter.clear();
    this.professionalsAdapter.clear();
    this.locationsAdapter.clear();
    this.specialtiesInput.setText("");
    this.professionalsInput.setText("");
    this.locationsInput.setText("");
    this.locationsInput.setVisibility(View.GONE);
    this.locationsBySpecialtyInput.setVisibility(View.GONE);
    try {
      AppointmentApi.getSpecialties(getApplicationContext(), this.patient.getString("CodigoPaciente"));
      AppointmentApi.getActiveProfessionals(getApplicationContext(), "");
      AppointmentApi.getPatientAppointments(getApplicationContext(), this.patient.getString("CodigoPaciente"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // Sets selectedDate to the given date, clears the chosen time and rebuilds the time radios from
  // timesByDate, which must already hold that date's key. For the 5th of March, the title reads
  // "Horarios disponibles para el 5 de marzo".
  private void showAvailableTimes(Date date) {
    this.selectedDate = date;
    this.selectedTime = "";
    RelativeLayout titTurno = findViewById(R.id.tit_horarios_container);
    RelativeLayout confirmarTurno = findViewById(R.id.confirmar_container);
    titTurno.setVisibility(View.VISIBLE);
    confirmarTurno.setVisibility(View.VISIBLE);
    DateFormatSymbols dfs = new DateFormatSymbols();
    // getMonth is 0-based, which matches the month names array; with the Spanish default locale,
    // March gives "marzo".
    String mes = dfs.getMonths()[date.getMonth()];
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    this.availableTimesTitle.setText("Horarios disponibles para el " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " de " + mes);

    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    String key = dateFormat.format(date);
    Log.e("key", date.toString());
    Log.e("key", key);
    Log.e("horarios", timesByDate.toString());
    RelativeLayout horariosTurno = findViewById(R.id.horarios_container);
    final RadioButton[] rb = new RadioButton[timesByDate.get(key).size()];

    RadioGroup rg = new RadioGroup(getApplicationContext());
    rg.setOrientation(RadioGroup.VERTICAL);

    for (int index = 0; index < timesByDate.get(key).size(); index++) {
      rb[index] = new RadioButton(this.getApplicationContext());
      rb[index].setText(timesByDate.get(key).get(index));
      rb[index].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.caldroid_darker_gray));
      // Ids start at 1 so each radio in the new group has a distinct positive id, which the
      // RadioGroup uses to keep a single one checked.
      rb[index].setId(index + 1);
      RadioGroup.LayoutParams params =
          new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      // Checking a radio stores its text, such as "09:30", which the confirm handler later joins
      // to the date to find the slot.
      rb[index].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          if (b) {
            selectedTime = compoundButton.getText();
          }
        }
      });
      rg.addView(rb[index], index, params);
    }
    // No time is preselected, so selectedTime stays empty until the user taps one.
    rg.clearCheck();
    // The previous day's radio group is removed before the new one is added.
    horariosTurno.removeAllViews();
    horariosTurno.addView(rg);
  }

  // Binds the panels and controls after setContentView; the professional and location adapters
  // start empty and are replaced or filled by later responses.
  private void bindViews() {
    this.solicitarLayout = findViewById(R.id.solicitar);
    this.misDatosLayout = findViewById(R.id.misdatos);
    this.misTurnosLayout = findViewById(R.id.misturnos);
    this.professionalsAdapter = new ArrayAdapter<String>(
        getApplicationContext(),
        android.R.layout.simple_spinner_dropdown_item);
    this.professionalsInput = findViewById(R.id.especialistas);
    this.professionalsInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        Log.e("on3", "Hola, estoy en el afterChanged");
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.e("on2", "Hola, estoy en el beforeTextChanged");
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.e("on", "Hola, estoy en el onTextChanged");
      }
    });
    this.locationsAdapter = new ArrayAdapter<String>(
        getApplicationContext(),
        android.R.layout.simple_spinner_dropdown_item);
    this.locationsInput = findViewById(R.id.ubicaciones);

    this.locationsBySpecialtyInput = findViewById(R.id.ubicaciones2);
    this.appointmentsList = findViewById(R.id.listView);
    this.confirmButton = findViewById(R.id.confirmar);

    // Componentes de "mis datos"
    this.nyapEditButton = findViewById(R.id.nyap_edit);
    this.dniEditButton = findViewById(R.id.dni_edit);
    this.telEditButton = findViewById(R.id.tel_edit);
    this.emailEditButton = findViewById(R.id.email_edit);

    this.nyapTextView = findViewById(R.id.nyap_tv);
    this.dniTextView = findViewById(R.id.dni_tv);
    this.telTextView = findViewById(R.id.tel_tv);
    this.emailTextView = findViewById(R.id.email_tv);

    this.nyapEditText = findViewById(R.id.nyap_et);
    this.dniEditText = findViewById(R.id.dni_et);
    this.telEditText = findViewById(R.id.tel_et);
    this.emailEditText = findViewById(R.id.email_et);

    this.saveDataButton = findViewById(R.id.guardarDatos);
  }

  // Matches the registration in onCreate, which runs before any early return there, so the
  // receiver is registered by the time this runs.
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(receiver);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.e("ACTION", "onRestart");
  }

}
