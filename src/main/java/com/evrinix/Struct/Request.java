/*
 * One quiz question with an optional preamble, the question text and exactly three answers. The
 * answer picked by the player is recorded by marking that Answer as chosen and can then be read
 * back as "1", "2" or "3".
 */
package com.evrinix.Struct;

public class Request {
	private int id = 0;
	private String preRequest = "";
	private String request = "";
	private Answer answer1 = new Answer();
	private Answer answer2 = new Answer();
	private Answer answer3 = new Answer();
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getPreRequest() {
		return preRequest;
	}
	public void setPreRequest(String preRequest) {
		this.preRequest = preRequest;
	}
	public String getRequest() {
		return request;
	}
	public void setRequest(String request) {
		this.request = request;
	}
	public Answer getAnswer1() {
		return answer1;
	}
	public void setAnswer1(Answer answer1) {
		this.answer1 = answer1;
	}
	public Answer getAnswer2() {
		return answer2;
	}
	public void setAnswer2(Answer answer2) {
		this.answer2 = answer2;
	}
	public Answer getAnswer3() {
		return answer3;
	}
	public void setAnswer3(Answer answer3) {
		this.answer3 = answer3;
	}

	/**
	 * Checks the answers in order, 1 then 2. The result is "3" whenever neither of the first two
	 * is marked, even if nothing was chosen.
	 */
	public String getAnswerChoosed(){
		String answerString = "";
		if(this.answer1.getChoosed()){
			answerString = "1";
		} else if(this.answer2.getChoosed()){
			answerString = "2";
		} else answerString = "3";
		
		return answerString;
	}

	/**
	 * Marks the answer numbered risposta as chosen and returns whether it is correct. Any other
	 * number marks nothing and returns false. Marks are never cleared, so choosing 2 after 1
	 * leaves getAnswerChoosed returning "1".
	 */
	public Boolean getIfChoosedIsCorrect(int risposta){
		Boolean corretta = false;
		if(risposta==1) {
			this.answer1.setChoosed(true);
			corretta = this.answer1.getCorretta();
		} else if(risposta==2) {
			this.answer2.setChoosed(true);
			corretta = this.answer2.getCorretta();
		} else if(risposta==3){
			this.answer3.setChoosed(true);
			corretta = this.answer3.getCorretta();
		}
		return corretta;
	}
}
