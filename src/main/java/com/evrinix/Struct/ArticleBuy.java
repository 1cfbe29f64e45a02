/*
 * Plain data holder for one purchasable item, pairing a store code and a price text with the
 * number of lives and answer-double time it grants and an app-complete flag; it has no logic
 * beyond getters and setters.
 */
package com.evrinix.Struct;

public class ArticleBuy {
    /**
     * Defaults to Integer.MAX_VALUE rather than 0, so an id that was never set stays distinct from
     * id 0.
     */
    private int id = Integer.MAX_VALUE;
    private int lifes = 0;
    private int answerDoubleTime = 0;
    private Boolean appComplete = false;
    private String codeStore = "";
    private String price = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLifes() {
        return lifes;
    }

    public void setLifes(int lifes) {
        this.lifes = lifes;
    }

    public int getAnswerDoubleTime() {
        return answerDoubleTime;
    }

    public void setAnswerDoubleTime(int answerDoubleTime) {
        this.answerDoubleTime = answerDoubleTime;
    }

    public Boolean getAppComplete() {
        return appComplete;
    }

    public void setAppComplete(Boolean appComplete) {
        this.appComplete = appComplete;
    }

    public String getCodeStore() {
        return codeStore;
    }

    public void setCodeStore(String codeStore) {
        this.codeStore = codeStore;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
