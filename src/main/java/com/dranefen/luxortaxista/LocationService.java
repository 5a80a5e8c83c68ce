/*
 * Runs a self-repeating 5 s loop from the moment it is started and, through public callbacks,
 * turns server results into GlobalVars singleton state before waking the device and raising the
 * app. Two skip windows throttle the loop. While ServiceRunning is set, position uploads are
 * skipped until its counter reaches 3. While banderaRunChat is set, chat queries are skipped until
 * its counter reaches 4. Each counter then clears its flag. The callbacks share lanzarAplicacion,
 * which picks a launch intent based on appStop, and despertarTelefono, which turns the screen on
 * briefly.
 */
package com.dranefen.luxortaxista;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import conexiones.ChatWS;
import conexiones.Conexion;
import conexiones.ControlPosicionWS;

import java.util.ArrayList;

import objetos.PistaObjeto;
import objetos.ServicioObjeto;

import utils.GPSTracker;
import utils.GlobalVars;

/**
 * Polls every 5 s: while logged in, stores the GPS position, sends it to the server, updates the
 * GPS and internet flags and fetches the central's new chat messages. Its public callbacks raise
 * singleton flags, wake the screen and bring the app forward.
 */
public class LocationService extends Service {

    private GPSTracker gpsLocation;
    private Runnable runner;
    private ControlPosicionWS controlPosicionWS;

    /**
     * The handler is bound to the thread that creates the service, the main thread, so each tick
     * runs on the main thread.
     */
    final Handler handler = new Handler();
    final Runnable runnableCode =  new Runnable() {
        @Override
        public void run() {
            if(GlobalVars.getSigleObject(LocationService.this).isLogin) {
                System.gc();
                setLocation();
                listarMensajesChat();
            }
            System.gc();
            // Reposts itself every 5000 ms whether or not the driver is logged in, so ticks
            // continue after logout and only onDestroy stops them.
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new GPSTracker is created on each start command, replacing the previous one.
        gpsLocation = new GPSTracker(getApplicationContext());
        // Removing before posting keeps repeated startService calls from stacking parallel loops;
        // the first tick runs immediately.
        handler.removeCallbacks(runnableCode);
        handler.post(runnableCode);
        return super.onStartCommand(intent, flags, startId);
    }

    private void setLocation()
    {
        if(gpsLocation.canGetLocation()) {
            GlobalVars.getSigleObject(LocationService.this).latitud = String.valueOf(gpsLocation.getLatitude());
            GlobalVars.getSigleObject(LocationService.this).longitud = String.valueOf(gpsLocation.getLongitude());
            Log.i("GPS", "Latitud:" + String.valueOf(gpsLocation.getLatitude()) + " Longitud:" + String.valueOf(gpsLocation.getLongitude()));

            // While ServiceRunning is set, the upload is skipped and counted. From counter 0,
            // ticks one and two raise it to 1 and 2; tick three reaches 3, clears the flag and
            // resets the counter, and the fourth tick sends again.
            if(!GlobalVars.getSigleObject(LocationService.this).ServiceRunning)
            {
                controlPosicionWS = new ControlPosicionWS(LocationService.this);
                controlPosicionWS.enviarUbicacion(
                        GlobalVars.getSigleObject(LocationService.this).conductor.taxiConductorID,
                        GlobalVars.getSigleObject(LocationService.this).latitud,
                        GlobalVars.getSigleObject(LocationService.this).longitud);
            }
            else
            {
                GlobalVars.getSigleObject(LocationService.this).contadorServiceRunning ++;
                if(GlobalVars.getSigleObject(LocationService.this).contadorServiceRunning >= 3)
                {
                    GlobalVars.getSigleObject(LocationService.this).ServiceRunning = false;
                    GlobalVars.getSigleObject(LocationService.this).contadorServiceRunning = 0;
                }
            }
            GlobalVars.getSigleObject(LocationService.this).estadoGPS = true;
        } else {
            GlobalVars.getSigleObject(LocationService.this).estadoGPS = false;
        }

        // estadoGPS follows canGetLocation on each tick, and the internet flag is refreshed even
        // when no position is available.
        GlobalVars.getSigleObject(LocationService.this).estadoInternet = Conexion.isConnectingToInternet(LocationService.this);
        System.gc();
    }

    public void cargaServicios(ArrayList<ServicioObjeto> nuevosServicios, Boolean banderaServicioActivo
            , ArrayList<PistaObjeto> listaPistas, String pistaActual, String turnoActual)
    {
        GlobalVars.getSigleObject(LocationService.this).listaPistas = listaPistas;
        GlobalVars.getSigleObject(LocationService.this).pistaActual = pistaActual;
        GlobalVars.getSigleObject(LocationService.this).turnoActual = turnoActual;
        // An active service takes priority: it becomes both servicioActivo and tempServicioActivo,
        // and the app is raised at once. With the flag true, an empty list makes get(0) throw
        // IndexOutOfBoundsException, and a null flag throws on unboxing.
        if(banderaServicioActivo && nuevosServicios.get(0) != null)
        {
            GlobalVars.getSigleObject(LocationService.this).servicioActivo = nuevosServicios.get(0);
            GlobalVars.getSigleObject(LocationService.this).tempServicioActivo = nuevosServicios.get(0);
            GlobalVars.getSigleObject(LocationService.this).banderaPasoServicioActivo = true;
            despertarTelefono();
            lanzarAplicacion();
            return;
        }
        else
        {
            ArrayList<ServicioObjeto> listaServicios = GlobalVars.getSigleObject(LocationService.this).listaServicios;
            boolean banderaAdicionarServicio = false;
            boolean banderaEliminarServicio = false;
            ArrayList<String>nuevosSer = new ArrayList<>();
            // Ids are compared by membership only, so reordering or repeated ids trigger nothing.
            // Example: current {1,2} and new {2,3} set both add (3 is new) and remove (1 is gone).
            for(int i = 0 ; i < nuevosServicios.size() ; i++)nuevosSer.add(nuevosServicios.get(i).idServicio);
            ArrayList<String>actuaSer = new ArrayList<>();
            for(int i = 0 ; i < listaServicios.size() ; i++)actuaSer.add(listaServicios.get(i).idServicio);
            //Adicionar Servicio
            for(int i = 0 ; i < nuevosSer.size() ; i++)
            {
                if(!actuaSer.contains(nuevosSer.get(i)))
                {
                    banderaAdicionarServicio = true;
                    break;
                }
            }
            //Eliminar Servicio
            for(int i = 0 ; i < actuaSer.size() ; i++)
            {
                if(!nuevosSer.contains(actuaSer.get(i)))
                {
                    banderaEliminarServicio = true;
                    break;
                }
            }
            if(banderaAdicionarServicio || banderaEliminarServicio)
            {
                // Changes are handed over only while banderaLibre is set. The phone is woken only
                // when something was added, while a pure removal just raises the app. When
                // banderaLibre is clear, the new list is not stored.
                if(GlobalVars.getSigleObject(LocationService.this).banderaLibre)
                {
                    GlobalVars.getSigleObject(LocationService.this).banderaAdicionarServicio = banderaAdicionarServicio;
                    GlobalVars.getSigleObject(LocationService.this).nuevosServicios = nuevosServicios;
                    if(banderaAdicionarServicio)despertarTelefono();
                    lanzarAplicacion();
                    return;
                }
            }
        }
    }

    public void servicioCancelado()
    {
        GlobalVars.getSigleObject(LocationService.this).servicioCancelado = true;
        despertarTelefono();
        lanzarAplicacion();
        return;
    }

    public void mensajeEnviadoUsuario(String contenidoMensaje)
    {
        GlobalVars.getSigleObject(LocationService.this).banderaMensajeUsuario = true;
        GlobalVars.getSigleObject(LocationService.this).contenidoMensajeUsuario = contenidoMensaje;
        despertarTelefono();
        lanzarAplicacion();
        return;
    }

    private void lanzarAplicacion()
    {
        Intent lanzarIntent = null;

        // When appStop is set, the package's launcher intent is used, and a null result is
        // skipped; otherwise MainActivity is targeted directly.
        if(GlobalVars.getSigleObject(LocationService.this).appStop)
        {
            lanzarIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            Log.i("lanzarAplicacion", "StoppApp");
        }else {
            lanzarIntent = new Intent(this,MainActivity.class);
            Log.i("lanzarAplicacion", "RunningApp");
        }
        if(lanzarIntent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            lanzarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            lanzarIntent.setAction(Intent.ACTION_MAIN);
            lanzarIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(lanzarIntent);
        }
    }

    private void despertarTelefono()
    {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the 4000 ms
        // timeout releases it without an explicit release call.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wl.acquire(4000);
    }

    private void listarMensajesChat()
    {
        // Queries only when a conversation is open and banderaRunChat is clear. Every other tick,
        // including those with no conversation, counts toward clearing banderaRunChat after four
        // ticks.
        if(!GlobalVars.getSigleObject(LocationService.this).conversacionID.equals("")
                && !GlobalVars.getSigleObject(LocationService.this).banderaRunChat) {
            //Realizamos consulta de mensajes
            ChatWS chatWS = new ChatWS(LocationService.this);
            chatWS.listarMensajeChat(GlobalVars.getSigleObject(LocationService.this).conversacionID);
            Log.i("Chat", "Run");
        }else{
            GlobalVars.getSigleObject(LocationService.this).contadorServiceChat++;
            if(GlobalVars.getSigleObject(LocationService.this).contadorServiceChat >= 4)
            {
                GlobalVars.getSigleObject(LocationService.this).banderaRunChat = false;
                GlobalVars.getSigleObject(LocationService.this).contadorServiceChat = 0;
                Log.i("Chat", "Block");
            }
        }
    }

    public void nuevoMensajeChat(String mensajeNotificacion)
    {
        // With appStop set, only banderaMensajeChatNoti is raised and the notification posted.
        // Otherwise banderaMensajeChat is raised, the app brought forward and the notification
        // posted as well.
        if(GlobalVars.getSigleObject(LocationService.this).appStop) {
            GlobalVars.getSigleObject(LocationService.this).banderaMensajeChatNoti = true;
            crearNotificacionChat(mensajeNotificacion);
            Log.i("Chat", "StopApp");
        }else {
            GlobalVars.getSigleObject(LocationService.this).banderaMensajeChat = true;
            lanzarAplicacion();
            crearNotificacionChat(mensajeNotificacion);
            Log.i("Chat", "RunningApp");
        }
    }

    public void crearNotificacionChat(String mensajeChat)
    {
        // A fixed id means each new chat notification replaces the previous one instead of
        // stacking.
        final int NOTIFICATION_ID = 2;
        final Bitmap largeIcon;
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens SplashActivity in a new task.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setLights(Color.YELLOW, 300, 300) //Hardware Flash Light Notification
                .setVibrate(new long[]{500, 500})
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(largeIcon);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle("Chat Central");
        // The message is rendered as HTML, so markup in it is shown as formatting.
        bigText.bigText(Html.fromHtml(mensajeChat));
        bigText.setSummaryText("Nuevo Mensaje de la Central");
        mBuilder.setStyle(bigText);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Detenemos el callback
        handler.removeCallbacks(runnableCode);
        System.gc();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that cannot be bound.
        return null;
    }
}
