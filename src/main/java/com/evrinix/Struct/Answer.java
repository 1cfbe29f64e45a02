package com.evrinix.Struct;

/** One of the three answers to a question: its number, its text or image, whether it is right and chosen. */
public class Answer {
	private int numRisposta = 0;
	private String risposta = "";
	private boolean corretta = false;
	private boolean choosed = false;

	public int getNumRisposta() {
		return numRisposta;
	}
	public void setNumRisposta(int numRisposta) {
		this.numRisposta = numRisposta;
	}
	public String getRisposta() {
		return risposta;
	}
	public void setRisposta(String risposta) {
		this.risposta = risposta;
	}
	public boolean getCorretta() {
		return corretta;
	}
	public void setCorretta(boolean corretta) {
		this.corretta = corretta;
	}
	public boolean getChoosed() {
		return choosed;
	}
	public void setChoosed(boolean choosed) {
		this.choosed = choosed;
	}
}
