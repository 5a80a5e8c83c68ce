/*
 * Runs the driver login screen. On create it records the phone's device ID and carrier name in the
 * shared GlobalVars singleton. The login button sends the typed user and password, with that
 * device ID, through ConexionServidor. The public methods loginCorrecto, loginFalse,
 * errorIniciandoSesion, cargarListaTaxis and mensajeErrorConsulta take the outcome, and none of
 * them is called from this file. Success marks the session as logged in, persists it, opens the
 * chat conversation and hands over to MainActivity.
 */
package com.dranefen.luxortaxista;

import adapters.ListViewAdapterListaTaxis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import conexiones.ChatWS;
import conexiones.ConexionServidor;

import utils.GlobalVars;

public class LoginActivity extends Activity {
	/**
	 * Not assigned in this class; onStop dismisses it only when it is set and showing.
	 */
	public ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// getDeviceId needs the phone-state permission at run time, and the value is stored before
		// any click so the login request can send it.
		GlobalVars.getSigleObject(LoginActivity.this).idTelefono=telephonyManager.getDeviceId();
		GlobalVars.getSigleObject(LoginActivity.this).redCelular=telephonyManager.getNetworkOperatorName();
		
		Button buttonLogin=(Button) findViewById(R.id.buttonLogin);

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String userLogin=((EditText)findViewById(R.id.userLogin)).getText().toString();
				String userPass=((EditText)findViewById(R.id.passLogin)).getText().toString();
				
				// Both fields must be non-empty; nothing is trimmed, so input made only of spaces
				// still passes this check.
				if(!userLogin.equals("") && !userPass.equals("")){
					ConexionServidor conexionServidor= new ConexionServidor(LoginActivity.this);
					conexionServidor.iniciarSesion(userLogin, userPass, "NULL", GlobalVars.getSigleObject(LoginActivity.this).idTelefono);
				}else{
					Toast.makeText(LoginActivity.this, "Completar todos los campos", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Order matters here: isLogin is committed before leaving, and the chat call and the toast
	 * read conductor.taxiConductorID and conductor.nombreCompleto, so conductor must already be
	 * filled or a NullPointerException follows. finish removes the login screen from the back
	 * stack.
	 */
	public void loginCorrecto() {		
		GlobalVars.getSigleObject(this).isLogin=true;
		GlobalVars.commitGlobal();
		abrirConversacionChat();
		
		Toast.makeText(this, "Bienvenido "+GlobalVars.getSigleObject(this).conductor.nombreCompleto, Toast.LENGTH_LONG).show();
		
		Intent intent=new Intent(LoginActivity.this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void abrirConversacionChat() {
		ChatWS chatWS= new ChatWS(LoginActivity.this);
		chatWS.abrirConversacionChat(GlobalVars.getSigleObject(LoginActivity.this).conductor.taxiConductorID);
	}
	
	public void loginFalse(){
		Toast.makeText(this, GlobalVars.getSigleObject(this).mensajeServidor, Toast.LENGTH_LONG).show();
		GlobalVars.getSigleObject(this).isLogin=false;
	}
	
	public void errorIniciandoSesion(){
		Toast.makeText(this, getString(R.string.errorIniciandoSesion), Toast.LENGTH_LONG).show();
		GlobalVars.getSigleObject(this).isLogin=false;
	}
	
	public void cargarListaTaxis(){
		// Replaces the whole login layout, so the login fields and button are no longer on screen
		// after this call.
		setContentView(R.layout.activity_login_lista);
		ListView listaTaxis=(ListView) findViewById(R.id.listViewTaxis);
		ListViewAdapterListaTaxis listViewAdapterTaxis=new ListViewAdapterListaTaxis(this);
		listaTaxis.setAdapter(listViewAdapterTaxis);
	}

	public void mensajeErrorConsulta(String mensajeError){
		Toast.makeText(this, mensajeError, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		
		// Dismissing here keeps a visible dialog from outliving the activity's window.
		if(dialog!=null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
		// appStop is persisted on every stop, including the stop that follows finish in
		// loginCorrecto.
		GlobalVars.getSigleObject(this).appStop=true;
		GlobalVars.commitGlobal();
		super.onStop();
	}
}
