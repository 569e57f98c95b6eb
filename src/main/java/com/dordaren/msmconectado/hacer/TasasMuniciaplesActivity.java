/*
 * Shows a municipal tax calendar as up to four tables filled from JSON that arrives by broadcast.
 * onCreate registers a receiver for the "tasas" action, sets the layout, shows a progress dialog
 * and passes it to MunicipalApi.loadTaxes. When the broadcast arrives, the receiver dismisses the
 * dialog, parses the "tasas" extra and sends each post's custom_fields to one fill method, picked
 * by a substring of the post title. Each fill method reveals its image, title and table, reads a
 * row count, then reads the indexed keys for each row. The receiver is unregistered in onDestroy.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordaren.msmconectado.MainActivity;
import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.MunicipalApi;
import com.dordaren.msmconectado.api2.NetworkHelper;
import com.dordaren.msmconectado.buscar.BuscarActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasasMuniciaplesActivity extends Activity {
    /**
     * Created in onCreate and dismissed by the receiver as soon as a "tasas" broadcast arrives,
     * before any parsing.
     */
    private ProgressDialog progressDialog ;
    private BroadcastReceiver tasasReceiver;
    /**
     * Set only after registerReceiver returns, so onDestroy never unregisters a receiver that was
     * not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Parses the value with the first pattern and prints it with the second. On a ParseException
     * the input string is returned unchanged, so a value the pattern cannot read still appears in
     * the cell exactly as received.
     */
    private String formatDate( String date )
    {
        String dateFormatted = date ;
        SimpleDateFormat format = new SimpleDateFormat("yyyymmdd");
        SimpleDateFormat formatPrint = new SimpleDateFormat("dd/mm/yyyy");
        try {
            dateFormatted = formatPrint.format(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateFormatted ;
    }

    private void registerTasasReceiver()
    {
        // Runs on the main thread, and so cannot fire during onCreate. That is why registering
        // before setContentView still lets the fill methods find their views with findViewById.
        tasasReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("tasas")) {
                    // Dismissed before parsing so the dialog closes even when the payload is
                    // malformed.
                    progressDialog.dismiss();
                    JSONArray posts = null;
                    try  {
                        // Expects a JSON object with a "posts" array, where each post has a
                        // "title" and a "custom_fields" object. A JSONException anywhere stops the
                        // loop, but tables already filled for earlier posts stay on screen.
                        JSONObject json = new JSONObject(intent.getExtras().getString("tasas"));
                        posts = json.getJSONArray("posts");

                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject post = (JSONObject) posts.get(i);
                            JSONObject custom_fields = post.getJSONObject("custom_fields");

                            // Order matters. A title containing both "tomotor" and "seguridad"
                            // goes to the automotor table. Any title that matches none of the
                            // three substrings, including an empty one, falls through to the
                            // servicios table.
                            if (  post.getString("title").toLowerCase().contains("tomotor") ) {
                                fillAutomotorTable(custom_fields);
                            } else if ( post.getString("title").toLowerCase().contains("seguridad") ) {
                                fillSeguridadTable(custom_fields);
                            } else if ( post.getString("title").toLowerCase().contains("publicidad") ) {
                                fillPublicidadTable(custom_fields);
                            } else {
                                fillServiciosTable(custom_fields);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tasas");
        // From API 33 a receiver must declare whether it is exported. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out, and older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(tasasReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(tasasReceiver, intentFilter);
        }
        receiverRegistered = true ;
    }


    /**
     * The collapsed header drawable is set fully opaque (alpha 255) before it becomes the action
     * bar background.
     */
    private void setupActionBar()
    {
        Drawable backgroundImage = getResources().getDrawable(R.drawable.header_hacer_collapsed);

        backgroundImage.setAlpha(255);

        getActionBar().setBackgroundDrawable(backgroundImage);
        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
    }

    /**
     * Every cell of row x gets id 200 + x, so all cells in one row share an id. For example, the
     * four cells of row 3 all get 203.
     */
    private TextView createCell( Integer row , String text ) {
        TextView cell = new TextView(this);
        cell.setId( 200 + row );
        cell.setText( text );
        cell.setTextColor( Color.BLACK );
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        return cell ;
    }


    /**
     * Reads the row count from the first element of "calendario_de_automotores_y_vehiculos". For
     * each index x it then reads the keys "calendario_de_automotores_y_vehiculos_<x>_cuota",
     * "_patente", "_fecha" and "_prorroga". Rows are appended after whatever the table already
     * holds, and nothing here clears it.
     */
    private void fillAutomotorTable( JSONObject custom_fields )
    {
        ImageView img = (ImageView) findViewById( R.id.imageView );
        img.setVisibility( View.VISIBLE );
        TextView title = (TextView) findViewById(R.id.titulo_tabla_automotor);
        title.setVisibility( View.VISIBLE );

        TableLayout tabla_automotor = (TableLayout) findViewById( R.id.tabla_automotor );
        tabla_automotor.setVisibility( View.VISIBLE );

        // If the count key is missing or not a number, total stays 0 and the table is made visible
        // with no rows.
        Integer total = 0 ;
        try {
            total = Integer.parseInt(custom_fields.getJSONArray("calendario_de_automotores_y_vehiculos").get(0).toString());
        } catch (JSONException | NumberFormatException e1) {
            e1.printStackTrace();
        }

        for( int x = 0 ; x < total ; x++ )
        {
            String cuota ="";
            String patente="";
            String fecha_de_vto="";
            String fecha_de_vto_con_prorroga="";
            // All four reads share one try block. If one key is missing, that field and the fields
            // read after it stay empty, but the row is still added with its four cells.
            try {
                cuota = custom_fields.getJSONArray("calendario_de_automotores_y_vehiculos_" + String.valueOf(x) + "_cuota").get(0).toString();
                patente = custom_fields.getJSONArray("calendario_de_automotores_y_vehiculos_" + String.valueOf(x) + "_patente").get(0).toString();
                fecha_de_vto = custom_fields.getJSONArray("calendario_de_automotores_y_vehiculos_" + String.valueOf(x) + "_fecha").get(0).toString();
                fecha_de_vto = formatDate( fecha_de_vto );
                fecha_de_vto_con_prorroga = custom_fields.getJSONArray("calendario_de_automotores_y_vehiculos_" + String.valueOf(x) + "_prorroga").get(0).toString();
                fecha_de_vto_con_prorroga = formatDate( fecha_de_vto_con_prorroga );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Rows get ids 100 + x, so row 2 has id 102 and its cells have id 202.
            TableRow tableRow = new TableRow( this );
            tableRow.setId(100 + x );

            tableRow.addView( createCell( x , cuota ) );
            tableRow.addView(createCell(x, patente));
            tableRow.addView( createCell( x , fecha_de_vto ) );
            tableRow.addView( createCell( x , fecha_de_vto_con_prorroga ) );
            /*
            si la fila es par tiene un color si es impar tiene otro color
            */
            if (( x & 1) == 0 )
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.fiscal_par));
            }
            else
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // Row width matches the table, and row height wraps its cells.
            tabla_automotor.addView(tableRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }

    }

    /**
     * Works like the automotor table with two columns. The count comes from
     * "calendario_de_publicidad_y_propaganda", and each row reads "_<x>_cuota" and a formatted
     * "_<x>_fecha".
     */
    private void fillPublicidadTable( JSONObject custom_fields )
    {
        ImageView img = (ImageView) findViewById( R.id.imageView2 );
        img.setVisibility( View.VISIBLE );
        TextView title = (TextView) findViewById( R.id.textView6 );
        title.setVisibility( View.VISIBLE );

        TableLayout tabla_publicidad = (TableLayout) findViewById( R.id.tabla_publicidad );
        tabla_publicidad.setVisibility( View.VISIBLE );


        Integer total = 0 ;
        try {
            total = Integer.parseInt(custom_fields.getJSONArray("calendario_de_publicidad_y_propaganda").get(0).toString());
        } catch (JSONException | NumberFormatException e1) {
            e1.printStackTrace();
        }

        // With a count of 0, or a missing or non-numeric count, the loop does not run and the
        // table is shown with no data rows.
        for( int x = 0 ; x < total ; x++ ) {
            String cuota = "";
            String fecha_de_vto = "";

            try {
                cuota = custom_fields.getJSONArray("calendario_de_publicidad_y_propaganda_" + String.valueOf(x) + "_cuota").get(0).toString();

                fecha_de_vto = custom_fields.getJSONArray("calendario_de_publicidad_y_propaganda_" + String.valueOf(x) + "_fecha").get(0).toString();
                fecha_de_vto = formatDate(fecha_de_vto);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TableRow tableRow = new TableRow(this);
            tableRow.setId(100 + x);
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            tableRow.addView( createCell( x , cuota ));
            tableRow.addView( createCell( x , fecha_de_vto ));
            /*
              si la fila es par tiene un color si es impar tiene otro color
            */
            if (( x & 1) == 0 )
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.fiscal_par));
            }
            else
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.white));
            }

            tabla_publicidad.addView(tableRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }


    }

    /**
     * Two columns. The first column is filled from the "_<x>_cuenta" key and the second from the
     * formatted "_<x>_fecha" key, both under "calendario_de_seguridad_e_higiene".
     */
    private void fillSeguridadTable( JSONObject custom_fields )
    {
        ImageView img = (ImageView) findViewById( R.id.imageView3 );
        img.setVisibility( View.VISIBLE );
        TextView title = (TextView) findViewById(R.id.textView8);
        title.setVisibility( View.VISIBLE );

        TableLayout tabla_seguridad = (TableLayout) findViewById(R.id.tabla_seguridad);
        tabla_seguridad.setVisibility( View.VISIBLE );


        Integer total = 0 ;
        try {
            total = Integer.parseInt(custom_fields.getJSONArray("calendario_de_seguridad_e_higiene").get(0).toString());
        } catch (JSONException | NumberFormatException e1) {
            e1.printStackTrace();
        }

        for( int x = 0 ; x < total ; x++ ) {
            String cuota = "";
            String fecha_de_vto = "";

            try {
                // If the "_cuenta" key is missing, the date is not read either and both cells stay
                // empty.
                cuota = custom_fields.getJSONArray("calendario_de_seguridad_e_higiene_" + String.valueOf(x) + "_cuenta").get(0).toString();

                fecha_de_vto = custom_fields.getJSONArray("calendario_de_seguridad_e_higiene_" + String.valueOf(x) + "_fecha").get(0).toString();
                fecha_de_vto = formatDate(fecha_de_vto);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TableRow tableRow = new TableRow(this);
            tableRow.setId(100 + x);
            tableRow.setLayoutParams( new TableRow.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT , TableLayout.LayoutParams.WRAP_CONTENT ));

            tableRow.addView( createCell( x , cuota ));
            tableRow.addView( createCell( x , fecha_de_vto ));
            /*
              si la fila es par tiene un color si es impar tiene otro color
            */
            if (( x & 1) == 0 )
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.fiscal_par));
            }
            else
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.white));
            }

            tabla_seguridad.addView(tableRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }


    }

    /**
     * Three columns: the "_<x>_partida" value, then the two formatted dates "_<x>_fecha_vto_1" and
     * "_<x>_fecha_vto_2". The count comes from "calendario_de_servicios_municipales".
     */
    private void fillServiciosTable( JSONObject custom_fields )
    {
        ImageView img = (ImageView) findViewById( R.id.imageView4 );
        img.setVisibility( View.VISIBLE );
        TextView title = (TextView) findViewById( R.id.textView9 );
        title.setVisibility( View.VISIBLE );

        TableLayout tabla_servicios = (TableLayout) findViewById(R.id.tabla_servicios) ;
        tabla_servicios.setVisibility( View.VISIBLE );

        Integer total = 0 ;
        try {
            total = Integer.parseInt(custom_fields.getJSONArray("calendario_de_servicios_municipales").get(0).toString());
        } catch (JSONException | NumberFormatException e1) {
            e1.printStackTrace();
        }

        // Row colours alternate by the lowest bit of x. For example, x = 0 and x = 2 take
        // fiscal_par, while x = 1 takes white.
        for( int x = 0 ; x < total ; x++ ) {
            String partida = "";
            String fecha_vto1 = "";
            String fecha_vto2 = "";

            try {
                partida = custom_fields.getJSONArray("calendario_de_servicios_municipales_" + String.valueOf(x) + "_partida").get(0).toString();

                fecha_vto1 = custom_fields.getJSONArray("calendario_de_servicios_municipales_" +  String.valueOf(x)  + "_fecha_vto_1").get(0).toString();
                fecha_vto1 = formatDate(fecha_vto1);

                fecha_vto2 = custom_fields.getJSONArray("calendario_de_servicios_municipales_" +  String.valueOf(x)  + "_fecha_vto_2").get(0).toString();
                fecha_vto2 = formatDate(fecha_vto2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TableRow tableRow = new TableRow(this);
            tableRow.setId(100 + x);
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            tableRow.addView( createCell( x , partida ));
            tableRow.addView( createCell( x , fecha_vto1 ));
            tableRow.addView( createCell( x , fecha_vto2 ));

            /*
              si la fila es par tiene un color si es impar tiene otro color
            */
            if (( x & 1) == 0 )
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.fiscal_par));
            }
            else
            {
                tableRow.setBackgroundColor(getResources().getColor(R.color.white));
            }

            tabla_servicios.addView(tableRow, new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of the network check is not used here, so loading goes ahead either way.
        NetworkHelper.isNetworkAvailable( getApplicationContext() ) ;
        // Registered before the load starts, so the receiver is already in place when loadTaxes is
        // called.
        registerTasasReceiver();
        setContentView(R.layout.activity_tasas_municipales);

        setupActionBar() ;
        // The still-null field is passed in, and the dialog returned is stored so the receiver can
        // dismiss it later.
        progressDialog = NetworkHelper.createProgressDialog( progressDialog , "Calendario Fiscal" , "Aguarde por favor ..." , this );
        progressDialog.show();

        MunicipalApi.loadTaxes(getApplicationContext(), progressDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.servicios_inn, menu);
        return true ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by the flag, because unregistering a receiver that was never registered throws.
        if( receiverRegistered )
        {
            unregisterReceiver( tasasReceiver );
        }
    }

    /**
     * Each handled item builds one intent and starts it. Search opens BuscarActivity with "capa"
     * set to "todas", and any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null ;
        switch ( item.getItemId() )
        {
            case R.id.action_servicios:
                intent = new Intent( getApplicationContext() , ServiciosActivity.class );
                break;
            case R.id.action_volver_home:
                intent = new Intent( getApplicationContext() , MainActivity.class );
                break;

            case R.id.action_search:
                intent = new Intent( getApplicationContext() , BuscarActivity.class );
                intent.putExtra("capa", "todas");
                break ;
            default: return super.onOptionsItemSelected( item );
        }
        startActivity( intent );
        return true;
    }



}
