/*
 * Backs a mixed list of search results in which every row is a JSONObject and its layout, text and
 * click behaviour depend on which add method appended it. Each add method appends the object to
 * one list and records its position in a per-category set (routes and schedules also store link
 * URLs at that position). getItemViewType reads those sets to pick one of eleven row types.
 * getView then inflates or reuses the row and binds text, icons and listeners that open detail
 * screens, a search screen, a PDF viewer, a browser or a phone-number picker.
 */
package com.dordaren.msmconectado.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.PhoneDialer;
import com.dordaren.msmconectado.api2.StringUtils;
import com.dordaren.msmconectado.buscar.BuscarActivity;
import com.dordaren.msmconectado.descubrir.EntretenimientoActivity;
import com.dordaren.msmconectado.hacer.CentroSaludActivity;
import com.dordaren.msmconectado.hacer.SinglePdfFile;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsAdapter extends BaseAdapter {

    /**
     * Every row's data in display order; the positions stored in the category sets and the link
     * arrays below all index into this list.
     */
    private ArrayList<JSONObject> items;
    /**
     * Each of these sets holds list positions that were recorded as size minus one right after an
     * append. Nothing removes items, so a recorded position keeps pointing at the same row. A
     * position appended by addItem lands in none of them and is shown as the default type 4.
     */
    private TreeSet<Integer> routeRows = new TreeSet<Integer>();
    private TreeSet<Integer> plainRows = new TreeSet<Integer>();
    private TreeSet<Integer> healthCenterRows = new TreeSet<Integer>();
    private TreeSet<Integer> pharmacyRows = new TreeSet<Integer>();
    private TreeSet<Integer> placeRows = new TreeSet<Integer>();
    private TreeSet<Integer> transportRows = new TreeSet<Integer>();
    private TreeSet<Integer> scheduleRows = new TreeSet<Integer>();
    private TreeSet<Integer> cultureRows = new TreeSet<Integer>();
    private TreeSet<Integer> greenPointRows = new TreeSet<Integer>();
    private TreeSet<Integer> headerRows = new TreeSet<Integer>();
    /**
     * Sparse arrays indexed by row position rather than appended in order: addRoute and
     * addSchedule write at the row's own index, so getView can read the link for a row with
     * get(position).
     */
    private JSONArray scheduleLinks = new JSONArray();
    /**
     * Only addRoute writes here, so only route rows (type 0) read tariff links.
     */
    private JSONArray tariffLinks = new JSONArray();
    /**
     * Used for inflation, dialogs and starting activities; showPhoneDialog casts it to Activity,
     * so phone dialling from health-centre rows needs an Activity context.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Caches the subviews found at inflation time and is stored as the row's tag. Each layout
     * fills only the fields it has, so type 5 sets only titleView and types 8 and 9 leave typeView
     * null.
     */
    static class ViewHolder {
        public TextView titleView;
        public TextView typeView;
        public TextView addressView;
        public ImageView imageView;
        public TextView phoneView;
    }

    /**
     * Configures the process-wide ImageLoader singleton the first time any adapter is built. A
     * later adapter reuses whatever configuration was set first.
     */
    public ResultsAdapter(Context context) {
        super();

        items = new ArrayList<JSONObject>();

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
            // LIFO task order makes the most recently requested images load first, which favours
            // rows just scrolled into view. MD5 names keep the disk cache file names valid for any
            // URL, and the cache is capped at 100 MB.
            builder.threadPriority(Thread.MAX_PRIORITY);
            builder.denyCacheImageMultipleSizesInMemory();
            builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            builder.diskCacheSize(100 * 1024 * 1024); // 100Mb
            builder.tasksProcessingOrder(QueueProcessingType.LIFO);
            ImageLoaderConfiguration config = builder.build();

            ImageLoader.getInstance().init(config);
        }

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Cuts titles longer than 60 characters to their first 60 and appends " ... " before HTML is
     * stripped, so a 75-character title becomes 60 characters plus the ellipsis, possibly shorter
     * after stripping. A missing "title" key yields an empty string.
     */
    private String getShortTitle(int i){
        try {
            String title = items.get(i).getString("title");

            if (title.length() > 60) {
                return StringUtils.stripHtml(title.substring(0, 60) + " ... ");
            }else {
                return StringUtils.stripHtml(title);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds a pick list from a phone string by splitting on "/" and dropping everything from
     * "Int" onward in each piece. For example, "4444-1111 / 4444-2222 Int 12" gives the two
     * entries "4444-1111 " and " 4444-2222 ".
     */
    private void showPhoneDialog(String tels){
        String[] phones;
        if(tels.contains("/")) {
            phones = tels.split("/");
        }else {
            phones = tels.split("/");
        }

        for(int i = 0; i < phones.length; i++){
            phones[i] = phones[i].split("Int")[0];
        }

        // The tapped entry is passed to PhoneDialer.dial as it stands, including any surrounding
        // spaces left by the split.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Llamar al :");
        builder.setIcon(R.drawable.ic_conectar_telefonos_op_municipales);

        //--- handle item clicks ---
        builder.setItems(phones, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                PhoneDialer.dial(phones[item], (Activity)context);
            }
        });

        builder.setCancelable(true);
        AlertDialog alert = builder.create();

        //--- show alert dialog ---
        alert.show();
    }

    /**
     * Rows without a "capa" key do nothing. A "transporte" row whose tipo is not micro-municipal,
     * charter or tren is searched by id alone. Every other row, including every non-transport
     * layer, is searched by id plus tipo. A missing "tipo" or "id" aborts the search through the
     * caught JSONException.
     */
    private void openResultSearch(JSONObject item){
        try {
            if(item.has("capa")) {
                if (item.getString("capa").equals("transporte") && !item.getString("tipo").equals("micro-municipal") && !item.getString("tipo").equals("charter") && !item.getString("tipo").equals("tren")) {
                    searchById(item.getString("id"));
                }else{
                    searchByType(item.getString("id"), item.getString("tipo"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the row to CentroSaludActivity through a static field rather than intent extras, so
     * the field must be assigned before startActivity and always holds the last tapped health
     * centre.
     */
    private void openHealthCenter(int position){
        CentroSaludActivity.details = items.get(position);

        Intent intent = new Intent(context, CentroSaludActivity.class);
        context.startActivity(intent);
    }

    /**
     * Needs both "id" and "thumbnail". If either is missing, the exception is thrown before
     * startActivity and nothing opens. The row images in getView read "thumb", not this key.
     */
    private void openEntertainment(int position){
        try {
            Intent intent = new Intent(context, EntretenimientoActivity.class);
            intent.putExtra("id_lugar", items.get(position).getString("id"));
            intent.putExtra("foto", items.get(position).getString("thumbnail"));
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both search helpers open BuscarActivity over all layers ("todas"). searchByType additionally
     * narrows the search by tipo.
     */
    private void searchById(String id){
        Intent intent = new Intent(context, BuscarActivity.class);
        intent.putExtra("capa", "todas");
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    private void searchByType(String id, String type) {
        Intent intent = new Intent(context, BuscarActivity.class);
        intent.putExtra("capa", "todas");
        intent.putExtra("tipo", type);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * For the ten article-like categories, the row shows the "excerpt" cut to its first 100
     * characters before HTML stripping. Any other type shows the raw "direc" field. A missing key
     * yields an empty string. The same ten-name list appears in getTextType and filterType, so the
     * three must change together.
     */
    private String getDescription(int i, String type){
        try {
            if(type.equals("cultura")
                    || type.equals("deporte")
                    || type.equals("desarrollo-social")
                    || type.equals("gestion-publica")
                    || type.equals("obras")
                    || type.equals("prensa")
                    || type.equals("salud")
                    || type.equals("secretaria-gobierno")
                    || type.equals("seguridad")
                    || type.equals("sm-consciente")){

                String excerpt = items.get(i).getString("excerpt");

                if (items.get(i).getString("excerpt").length() > 100) {
                    return StringUtils.stripHtml(excerpt.substring(0, 100));
                }

                return StringUtils.stripHtml(excerpt);

            }

            return items.get(i).getString("direc");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Article-like categories get no type label, while other rows show their "textoTipo" text, or
     * an empty string if it is missing.
     */
    private String getTextType(int i, String type){
        if(type.equals("cultura")
                || type.equals("deporte")
                || type.equals("desarrollo-social")
                || type.equals("gestion-publica")
                || type.equals("obras")
                || type.equals("prensa")
                || type.equals("salud")
                || type.equals("secretaria-gobierno")
                || type.equals("seguridad")
                || type.equals("sm-consciente")){
            return "";
        }else {
            try {
                return items.get(i).getString("textoTipo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    /**
     * Blanks the tipo of article-like rows so that none of getView's icon branches, which compare
     * tipo against transport, health and green-point names, can match them.
     */
    private String filterType(String type){
        if(type.equals("cultura")
                || type.equals("deporte")
                || type.equals("desarrollo-social")
                || type.equals("gestion-publica")
                || type.equals("obras")
                || type.equals("prensa")
                || type.equals("salud")
                || type.equals("secretaria-gobierno")
                || type.equals("seguridad")
                || type.equals("sm-consciente")){
            return "";
        }else {
            return type;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Checks the sets in a fixed order and returns the first match, so a position added to two
     * sets takes the earlier one in this chain. Every value from 0 to 10 must stay below
     * getViewTypeCount, because ListView recycles rows per type.
     */
    @Override
    public int getItemViewType(int position) {
        if(plainRows.contains(position)){
            return 7;
        }else if(routeRows.contains(position)){
            return 0;
        }else if(placeRows.contains(position)){
            return 10;
        }else if(pharmacyRows.contains(position)){
            return 9;
        }else if(healthCenterRows.contains(position)){
            return 8;
        }else if(transportRows.contains(position)){
            return 1;
        }else if(cultureRows.contains(position)){
            return 2;
        }else if(greenPointRows.contains(position)){
            return 3;
        }else if(headerRows.contains(position)){
            return 5;
        }else if(scheduleRows.contains(position)){
            return 6;
        }else {
            return 4;
        }
    }

    /**
     * Must be at least one more than the largest type returned by getItemViewType, which is 10.
     */
    @Override
    public int getViewTypeCount() {
        return 11;
    }

    /**
     * Works in two phases: inflating a layout and filling a ViewHolder when no recycled view is
     * given, then binding data on every call. Recycling relies on ListView passing back only a
     * convertView created for the same view type.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ImageButton tarif;
        ImageButton sche;
        int viewType = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // The default result layout shared by types 7 and 10 and by non-inspector rows of type
            // 4.
            int res = R.layout.row_resultado;

            switch (viewType){
                case 0:
                    convertView = inflater.inflate(R.layout.row_resultado_recorrido, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    break;
                case 5:
                    convertView = inflater.inflate(R.layout.row_resultado_header, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    break;
                case 6:
                    convertView = inflater.inflate(R.layout.row_resultado_transporte_horario, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.phoneView = (TextView)convertView
                            .findViewById(R.id.tel);
                    break;
                case 7:
                    convertView = inflater.inflate(res, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 8:
                    convertView = inflater.inflate(R.layout.row_resultado_centro_salud, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.phoneView = (TextView)convertView
                            .findViewById(R.id.tel);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 9:
                    convertView = inflater.inflate(R.layout.row_resultado_farmacia, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.phoneView = (TextView)convertView
                            .findViewById(R.id.tel);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 10:
                    convertView = inflater.inflate(res, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.row_resultado_transporte, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.phoneView = (TextView)convertView
                            .findViewById(R.id.tel);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.row_resultado_cultura, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                case 3:
                    convertView = inflater.inflate(R.layout.row_resultado_puntos_verdes, parent, false);
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
                // Default rows choose their layout from "capa", with inspectors getting a
                // dedicated layout. Both layouts must provide the titulo, imagen, tipo and
                // direccion ids read below.
                case 4:
                    try {
                        if(items.get(position).getString("capa").equals("inspector")){
                            convertView = inflater.inflate(R.layout.row_resultado_inspector, parent, false);
                        }else {
                            convertView = inflater.inflate(res, parent, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    holder.titleView = (TextView)convertView
                            .findViewById(R.id.titulo);
                    holder.imageView = (ImageView)convertView
                            .findViewById(R.id.imagen);
                    holder.typeView = (TextView)convertView
                            .findViewById(R.id.tipo);
                    holder.addressView = (TextView)convertView
                            .findViewById(R.id.direccion);
                    break;
            }

            // Stores the holder on the row so that a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        String tipo = "";
        String title = "";
        String textType = "";
        String description = "";
        String tels = "";

        // Header rows hold only "capa", so their title comes from it. The other rows read several
        // keys in order, and the first missing key stops the rest. For example, a row without
        // "tel" still gets its tipo, title, type text and description, but tels stays "".
        try {
            if(viewType == 5){
                title = items.get(position).getString("capa");
            }else {
                tipo = filterType(items.get(position).getString("tipo"));
                title = getShortTitle(position);
                textType = getTextType(position, items.get(position).getString("tipo"));
                description = getDescription(position, items.get(position).getString("tipo"));
                tels = items.get(position).getString("tel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Header label for the green-point layer name, applied before the header branch
        // upper-cases it.
        if(title.equals("puntosverdes")){
            title = "Puntos Verdes";
        }

        // Generic text binding runs only for types 1, 2, 3, 4, 7 and 10. The excluded types have
        // no typeView in their holder (8, 9, 0, 5, 6) and set their own text in the switch below.
        if(viewType != 9 && viewType != 8 && viewType != 5 && viewType != 0 && viewType != 6) {
            holder.titleView.setText(title);
            holder.typeView.setText(textType);
            holder.addressView.setText(description);
        }

        // Looked up on every bind rather than cached in the holder. Layouts without these buttons
        // return null here, so only the cases that touch them (9, 8, 6 and 0) rely on them being
        // present.
        tarif = (ImageButton)convertView.findViewById((R.id.tarifa));
        sche = (ImageButton)convertView.findViewById((R.id.horario));

        // Listeners are reassigned on every bind because rows are recycled: each lambda-like class
        // captures the current position, so a reused row never opens a previous row's item.
        switch (viewType){
            // Pharmacy rows show the tarifa button only when "at24" is true. A tap on the row
            // searches by id, while a tap on the horario button goes through openResultSearch.
            case 9:
                sche.setContentDescription("");
                holder.addressView.setText(description);
                holder.phoneView.setText(tels);

                try {
                    if (items.get(position).getBoolean("at24")) {
                        tarif.setVisibility(View.VISIBLE);
                    }
                    else {
                        tarif.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            searchById(items.get(position).getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                sche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResultSearch(items.get(position));
                    }
                });
                holder.titleView.setText(title);
                break;
            // Health-centre rows keep the phone string in the tarifa button's content description,
            // so the click handler can read the number for the current row. A blank string makes a
            // tap do nothing.
            case 8:
                holder.addressView.setText(description);
                holder.phoneView.setText(tels);
                tarif.setContentDescription(tels);
                tarif.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.getContentDescription().toString().trim().equals("")) {
                            String phones = view.getContentDescription().toString().trim();
                            showPhoneDialog(phones);
                        }
                    }
                });
                sche.setContentDescription("");
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openHealthCenter(position);
                    }
                });
                sche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResultSearch(items.get(position));
                    }
                });
                holder.titleView.setText(title);
                // The icon is chosen by health-centre subtype, with a final fallback image for any
                // other tipo.
                if (tipo.equals("centros-de-atencion-primaria")){
                    ImageLoader.getInstance().displayImage("drawable://2131165505", holder.imageView);
                }else if (tipo.equals("hospitales")){
                    ImageLoader.getInstance().displayImage("drawable://2131165510", holder.imageView);
                }else if (tipo.equals("salud-mental-y-adicciones")){
                    ImageLoader.getInstance().displayImage("drawable://2131165511", holder.imageView);
                }else {
                    // specialised care centres and any other type
                    ImageLoader.getInstance().displayImage("drawable://2131165504", holder.imageView);
                }
                break;
            // Schedule rows carry their URL in the button's content description. A blank value or
            // the literal "false" shows a not-available toast. Anything else is opened with
            // ACTION_VIEW as text/html.
            case 6:
                try {
                    sche.setContentDescription(scheduleLinks.get(position).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(view.getContentDescription().toString().trim().equals("false") || view.getContentDescription().toString().trim().equals("")){
                            Toast.makeText(context, "El archivo no se encuentra disponible", Toast.LENGTH_LONG).show();
                        }else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(view.getContentDescription().toString()), "text/html");
                            context.startActivity(intent);
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResultSearch(items.get(position));
                    }
                });
                holder.titleView.setText(title);
                // Only charter rows fill the phone field here, and charter and micro-municipal
                // tipos set the icon in this branch.
                if (tipo.equals("charter")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_nwb_color, holder.imageView);

                    try {
                        holder.phoneView.setText(items.get(position).getString("tel"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (tipo.equals("micro-municipal")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_nwb_color, holder.imageView);
                }
                break;
            // Route rows open their tariff and schedule links in SinglePdfFile, passing the
            // filenames "Tarifas" and "Horarios". A blank link shows the same toast as schedule
            // rows. A tap on the row itself goes through openResultSearch.
            case 0:
                try {
                    tarif.setContentDescription(tariffLinks.get(position).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                tarif.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.getContentDescription().toString().trim().equals("")) {
                            Intent intent = new Intent(context, SinglePdfFile.class);
                            intent.putExtra("url", view.getContentDescription().toString());
                            intent.putExtra("filename", "Tarifas");
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "El archivo no se encuentra disponible", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                try {
                    sche.setContentDescription(scheduleLinks.get(position).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openResultSearch(items.get(position));
                    }
                });
                sche.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!view.getContentDescription().toString().trim().equals("")){
                            Intent intent = new Intent(context, SinglePdfFile.class);
                            intent.putExtra("url", view.getContentDescription().toString());
                            intent.putExtra("filename", "Horarios");
                            context.startActivity(intent);
                        }else {
                            Toast.makeText(context, "El archivo no se encuentra disponible", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                holder.titleView.setText(title);
                ImageLoader.getInstance()
                        .displayImage("drawable://"+R.drawable.ic_results_rec,holder.imageView);
                break;
            // Plain rows get their text from the generic binding above and only a fixed icon here.
            case 7:
                ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_wifi_color, holder.imageView);
                break;
            // Transport rows pick an icon by exact tipo match. The last test uses contains, so any
            // tipo that includes "wifi" gets the wifi icon.
            case 1:
                try {
                    holder.phoneView.setText(items.get(position).getString("tel"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (tipo.equals("estacionamiento")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_transport_parking, holder.imageView);
                }else if (tipo.equals("estacion-de-servicio")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_transport_serv_station, holder.imageView);
                }else if (tipo.equals("gomeria")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_transport_tire, holder.imageView);
                }else if (tipo.equals("remis")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_transport_rd_remise, holder.imageView);
                }else if (tipo.equals("taxi")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_transport_taxi, holder.imageView);
                }else if (tipo.equals("charter")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_ll_color, holder.imageView);
                }else if (tipo.equals("micro-municipal")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_nwb_color, holder.imageView);
                }else if (tipo.equals("transporte-escolar")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_schoolbus_color, holder.imageView);
                }else if (tipo.contains("wifi")){
                    ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_wifi_color, holder.imageView);
                }
                break;
            // Loads the row's own thumbnail URL unless it is blank or the literal text "null", in
            // which case a placeholder logo is shown.
            case 2:
                //Para la Imagen..
                try {
                    if(!items.get(position).getString("thumb").trim().equals("") && !items.get(position).getString("thumb").trim().equals("null") && items.get(position).getString("thumb").trim() != null) {
                        ImageLoader.getInstance().displayImage(items.get(position).getString("thumb"), holder.imageView);
                    }else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_blue_result_not_logo, holder.imageView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // The match against "Contenedor" is exact and case-sensitive; every other green-point
            // tipo gets the green-point icon.
            case 3:
                if (tipo.equals("Contenedor")){
                        ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_green_container_color, holder.imageView);
                }else {
                        ImageLoader.getInstance().displayImage("drawable://"+R.drawable.ic_results_green_point_color, holder.imageView);
                }
                break;
            // A tap on a place row opens EntretenimientoActivity.
            case 10:
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEntertainment(position);
                    }
                });

                try {
                    // Appends the phone on a new line after the description. Because the generic
                    // binding resets the address text on every bind, the phone is not appended
                    // twice when the row is reused.
                    holder.addressView.setText(holder.addressView.getText() + "\n" + items.get(position).getString("tel"));

                    //Para la Imagen..
                    if(!items.get(position).getString("thumb").trim().equals("") && !items.get(position).getString("thumb").trim().equals("null") && items.get(position).getString("thumb").trim() != null) {
                        ImageLoader.getInstance().displayImage(items.get(position).getString("thumb"), holder.imageView);
                    }else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_blue_result_not_logo, holder.imageView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Header rows show their layer name in upper case, for example "puntosverdes" becomes
            // "PUNTOS VERDES".
            case 5:
                holder.titleView.setText(title.toUpperCase());
                break;
            // Default (type 4) rows use the same thumbnail-or-placeholder rule as culture rows.
            default:
                //Para la Imagen..
                try {
                    if(!items.get(position).getString("thumb").trim().equals("") && !items.get(position).getString("thumb").trim().equals("null") && items.get(position).getString("thumb").trim() != null) {
                        ImageLoader.getInstance().displayImage(items.get(position).getString("thumb"), holder.imageView);
                    }else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_blue_result_not_logo, holder.imageView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return convertView;
    }

    /**
     * Appends a header row whose JSON holds only "capa". Any casing of "cultura" is relabelled
     * "Lugares". The position is recorded even if building the JSON failed, though the append only
     * happens when it succeeds.
     */
    public void addHeader(String header){
        try {
            if (header.toLowerCase().equals("cultura")){
                header = "Lugares";
            }

            items.add(new JSONObject().put("capa", header));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        headerRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Records no category, so the row falls through to view type 4 in getItemViewType.
     */
    public void addItem(final JSONObject item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * This and the other category add methods append the item, record its new index in the
     * matching set, and then call notifyDataSetChanged so the list redraws with the new row and
     * type.
     */
    public void addHealthCenter(final JSONObject item) {
        items.add(item);
        healthCenterRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    public void addCulture(final JSONObject item) {
        items.add(item);
        cultureRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    public void addPlace(final JSONObject item) {
        items.add(item);
        placeRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    public void addPharmacy(final JSONObject item) {
        items.add(item);
        pharmacyRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    public void addGreenPoint(final JSONObject item) {
        items.add(item);
        greenPointRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Stores the schedule and tariff URLs at the same index as the item, which is where the route
     * branch of getView reads them. Indices skipped by other row kinds are padded by JSONArray.
     */
    public void addRoute(final JSONObject item, final String scheduleUrl, final String tarifUrl) {
        items.add(item);
        routeRows.add(items.size() - 1);
        try {
            scheduleLinks.put(items.size()-1, scheduleUrl);
            tariffLinks.put(items.size() - 1, tarifUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    public void addTransport(final JSONObject item) {
        items.add(item);
        transportRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Only the schedule link is stored. The schedule branch of getView reads scheduleLinks at this
     * row's position.
     */
    public void addSchedule(final JSONObject item, final String scheduleUrl) {
        items.add(item);
        scheduleRows.add(items.size() - 1);
        try {
            scheduleLinks.put(items.size()-1, scheduleUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Plain rows map to view type 7, which is checked first in getItemViewType.
     */
    public void addPlainItem(final JSONObject item) {
        items.add(item);
        plainRows.add(items.size() - 1);
        notifyDataSetChanged();
    }

    /**
     * Returns the row's JSONObject itself, so changes made by the caller show on the next bind.
     */
    @Override
    public JSONObject getItem(int position) {
        return items.get(position);
    }
}
