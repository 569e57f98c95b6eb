/*
 * Displays Appointment items in row_turno rows and gives each row one action button. getView fills
 * in the date, specialty and location, then branches on the appointment type. For "FUTURO", the
 * button cancels the appointment through AppointmentApi and removes it from the list. Otherwise,
 * it sends a new booking request built from the old appointment and the stored user info, and it
 * is shown only when web scheduling is available. Both listeners find their appointment through
 * the position written into the button's tag on each bind. Views are cached in a TurnoViewHolder
 * on the row's tag.
 */
package com.dordaren.msmconectado.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.AppointmentApi;
import com.dordaren.msmconectado.model.Appointment;
import com.dordaren.msmconectado.model.UserPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TurnoAdapter extends ArrayAdapter<Appointment> {
    private Context context;
    private ArrayList<Appointment> turnos;

	public TurnoAdapter(Context context, ArrayList<Appointment> turnos) {
		super(context, R.layout.row_turno, turnos);
		this.context = context;
		this.turnos = turnos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final TurnoViewHolder holder;

		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.row_turno, parent, false);

			holder = new TurnoViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icono);
			holder.date = (TextView) view.findViewById(R.id.fecha);
			holder.location = (TextView) view.findViewById(R.id.ubicacion);
            holder.specialty = (TextView) view.findViewById(R.id.especialidad);
            holder.button = (Button) view.findViewById(R.id.boton);

            view.setTag(holder);
		}
		else {
			holder = (TurnoViewHolder) view.getTag();
		}

		Drawable iconDrawable = this.context.getResources().getDrawable(R.drawable.ic_calendar_turnos);

		holder.icon.setImageDrawable(iconDrawable);
		Log.e("TTT", this.turnos.get(position).toString());
		holder.date.setText(this.turnos.get(position).formatDateTime());
		holder.specialty.setText("Especialidad: " + this.turnos.get(position).getSpecialty());
        holder.location.setText("Ubicaci\u00f3n: " + this.turnos.get(position).getLocation());

        View.OnClickListener listener;

        // The type is upper-cased before comparing, so "futuro" or "Futuro" also count; a null
        // type throws NullPointerException here.
        if((this.turnos.get(position).getType().toUpperCase()).equals("FUTURO")) {
            // Visibility is set in both branches because a recycled row may carry a button hidden
            // for an earlier appointment.
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText("Cancelar Turno");
            // setBackground exists only from API 16; older devices get a flat colour instead of
            // the rounded drawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.button.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.rounded_button, null));
            }
            else {
                holder.button.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.main_hacer, null));
            }

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Integer tag set below is turned into text and parsed back to pick the
                    // appointment at click time.
                    Appointment turno = turnos.get(Integer.parseInt(v.getTag().toString()));
                    Log.e("Cancelar", String.valueOf(turno.toString()));

                    // After this call, the item is removed from the same list that was handed to
                    // ArrayAdapter, and notifyDataSetChanged redraws the rows.
                    AppointmentApi.cancelAppointment(context, turno.getAppointmentCode(), turno.getYear());

                    // Passing an int removes by index, not by object. For example, tag 2 drops the
                    // third appointment, and rebinding moves each later row's tag down by one.
                    turnos.remove(Integer.parseInt(v.getTag().toString()));
                    notifyDataSetChanged();
                }
            };
        }
        else {
            holder.button.setText("Volver a solicitar");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.button.setBackground(ResourcesCompat.getDrawable(this.context.getResources(), R.drawable.rounded_light_gray, null));
            }
            else {
                holder.button.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.light_gray, null));
            }

            // Past appointments without web scheduling hide the button, and GONE also frees its
            // space in the row.
            if(!this.turnos.get(position).getHasWebSchedule()) {
                holder.button.setVisibility(View.GONE);
            }
            else {
                holder.button.setVisibility(View.VISIBLE);
            }

            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Appointment turno = turnos.get(Integer.parseInt(v.getTag().toString()));
                    Log.e("Volver a Solicitar", String.valueOf(turno));

                    // The payload holds the "GrabarTurno" action, the professional, specialty,
                    // service, day, appointment and location codes copied from this appointment,
                    // and the patient fields from the stored user info.
                    JSONObject turnoData = new JSONObject();
                    try {
                        // The stored user info must parse as a JSON object holding every key read
                        // below. Unparsable text or a missing key throws JSONException, which is
                        // only printed, so requestAvailableAppointments is never called.
                        JSONObject userInfo = new JSONObject(UserPreferences.getUserInfo(context));
                        turnoData.put("action", "GrabarTurno");
                        turnoData.put("CodigoProfesional", turno.getProfessionalCode());
                        turnoData.put("Profesional", turno.getProfessional());
                        turnoData.put("TextoProfesional", turno.getProfessionalText());
                        turnoData.put("TextoMailProfesional", turno.getProfessionalEmailText());
                        turnoData.put("CodigoEspecialidad", turno.getSpecialtyCode());
                        turnoData.put("Especialidad", turno.getSpecialty());
                        turnoData.put("CodigoSubEspecialidad", turno.getSubspecialtyCode());
                        turnoData.put("SubEspecialidad", turno.getSubspecialty());
                        turnoData.put("CodigoServicio", turno.getServiceCode());
                        turnoData.put("CodigoDia", turno.getDayCode());
                        turnoData.put("CodigoTurno", turno.getAppointmentCode());
                        turnoData.put("Ubicacion", turno.getLocation());
                        turnoData.put("CodigoUbicacion", turno.getLocationCode());
                        turnoData.put("CodigoPaciente", userInfo.getString("CodigoPaciente"));
                        turnoData.put("CodigoPersona", userInfo.getString("CodigoPersona"));
                        turnoData.put("CodigoCobertura", userInfo.getString("CodigoCobertura"));
                        turnoData.put("CodigoPlan", userInfo.getString("CodigoPlan"));
                        turnoData.put("Apellido", userInfo.getString("Apellido"));
                        turnoData.put("Nombre", userInfo.getString("Nombre"));
                        turnoData.put("Sexo", userInfo.getString("Sexo"));
                        turnoData.put("Documento", userInfo.getString("Documento"));
                        turnoData.put("FechaNacimiento", userInfo.getString("FechaNacimiento"));
                        turnoData.put("Mail", userInfo.getString("Mail"));
                        // Usuario reuses the Documento value.
                        turnoData.put("Usuario", userInfo.getString("Documento"));
                        turnoData.put("Dia", "");
                        turnoData.put("FechaTurno", "");
                        turnoData.put("Fecha", "");
                        turnoData.put("Hora", "");

                        AppointmentApi.requestAvailableAppointments(context, turnoData);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // Rewriting the tag on each bind lets a recycled button's listener reach the appointment
        // now shown in its row.
        holder.button.setTag(position);
        // A fresh listener replaces the previous one on each bind, so a recycled button never
        // keeps the action of its earlier appointment.
        holder.button.setOnClickListener(listener);

		return view;
	}

	static class TurnoViewHolder {
		public ImageView icon;
		public TextView date, specialty, location;
        public Button button;
	}
}
