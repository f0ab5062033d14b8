/*
 * One service entry holding id, nome, descrizione and image strings. There are no setters, so code
 * here only reads them.
 */
package it.dortevio.mobile.lamiera.models.service;

public class ServiceResponse {

    private String id;
    private String nome;
    private String descrizione;
    private String image;

    public ServiceResponse() {
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getImage() {
        return image;
    }
}
