package com.dordaren.msmconectado.conectar;

/**
 * Una pregunta frecuente: el título es el encabezado del grupo y el contenido su único hijo.
 */
class FaqItem {

	private String title;
	private String content;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHeading() {
		return title;
	}

	public String getSequence() {
		return content;
	}
}
