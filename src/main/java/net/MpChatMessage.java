/*
 * Chat payload that carries the sender's name, the sender's address, a transport label and the
 * text. Values are set only through the four-argument constructor and read through getters.
 */
package net;

import cylero.models.Messages.Message;

public class MpChatMessage extends Message {
    private String nome;
    private String ip;
    private String tipoMensagem;
    private String message;

    public MpChatMessage(String nome, String ip, String tipoMensagem, String message) {
        this.nome = nome;
        this.ip = ip;
        this.tipoMensagem = tipoMensagem;
        this.message = message;
    }

    /**
     * This constructor leaves all four fields null.
     */
    public MpChatMessage() {

    }

    public String getNome() {
        return nome;
    }

    public String getIp() {
        return ip;
    }

    public String getTipoMensagem() {
        return tipoMensagem;
    }

    public String getMessage() {
        return message;
    }
}
