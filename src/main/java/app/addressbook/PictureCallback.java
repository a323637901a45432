/*
 * Receives the result of a picture request, with the request's token and contact passed back to
 * it.
 */
package app.addressbook;

import app.contacts.Contact;

import app.profile2.ReferencedResource;

public interface PictureCallback {
    /*
     * PICTURE LOADED
     */

    void onPictureLoaded(Object token, Contact contact, ReferencedResource picture);

    /*
     * PICTURE FAILED TO LOAD
     */

    void onPictureFailed(Object token, Contact contact);
}
