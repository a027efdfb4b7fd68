/*
 * Holds one seat's data: name, human flag, hand, points, an id, a photo Uri and a round image.
 * Cards are added through putCard2Map, which creates the Hand on first use with the player's
 * difficulty level. organizeCards, removeCard and removeAllCards do nothing while no hand exists.
 */
package com.brilenia.murlan.game;

import android.net.Uri;

import com.brilenia.murlan.deck.Card;
import com.brilenia.murlan.deck.Hand;
import com.brilenia.murlan.view.RoundImage;

public class Player {
    private String name;
    private Hand hand;
    private boolean human;

    private String playerId;

    private Uri plPhotoUri;

    private RoundImage roundImage;

    private int points;

    private int difficultyLevel;


    public Player(String name, int difficultyLevel) {
        this.name = name;
        this.difficultyLevel = difficultyLevel;
    }

    /**
     * This constructor leaves difficultyLevel at 0 and hand null, so a hand later created by
     * putCard2Map gets level 0.
     */
    public Player(String name, String playerId, boolean human, Uri plPhotoUri) {
        this.name = name;
        this.playerId = playerId;
        this.plPhotoUri = plPhotoUri;
        this.human = human;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHuman() {
        return human;
    }

    public void setHuman(boolean human) {
        this.human = human;
    }

    public void putCard2Map(Card card) {
        // Because the hand is created only here, getHand returns null until the first card arrives
        // or setHand is called.
        if(hand == null){
            hand = new Hand(difficultyLevel);
        }
        hand.putCard2Map(card);
    }

    public void organizeCards() {
        if(hand != null) {
            hand.organizeCards();
        }
    }

    public void removeCard(String cardImg) {
        // Null or empty image names are ignored rather than passed to the hand.
        if(hand != null && cardImg != null && !cardImg.isEmpty()){
            hand.removeCard(cardImg);
        }
    }

    public void removeAllCards() {
        if(hand != null) {
            hand.removeAllCards();
        }
    }
    @Override
    public String toString() {
        // Debug text used when the game logs players; the hand is appended through its own
        // toString.
        return new StringBuffer().append("\n")
                .append("name: ").append(name).append("\n")
                .append("human: ").append(human).append("\n")
                .append("playerId: ").append(playerId).append("\n")
                .append("playerId: ").append(playerId).append("\n")
                .append("hand: \n").append(hand).append("\n").toString();
    }

    public Hand getHand() {
        return hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public Uri getPlPhotoUri() {
        return plPhotoUri;
    }

    public void setPlPhotoUri(Uri plPhotoUri) {
        this.plPhotoUri = plPhotoUri;
    }

    public RoundImage getRoundImage() {
        return roundImage;
    }

    public void setRoundImage(RoundImage roundImage) {
        this.roundImage = roundImage;
    }
}
