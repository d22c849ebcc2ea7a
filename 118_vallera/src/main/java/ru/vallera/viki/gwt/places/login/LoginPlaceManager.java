/*
 * Login place contract: registers a consumer for entered PINs, sets the login entity, takes raw
 * keys and offers clear, copy and paste.
 */
package ru.vallera.viki.gwt.places.login;

import java.util.function.Consumer;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.entities.LoginEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

public interface LoginPlaceManager extends DefaultPlaceManager{

  public LoginPlace setOnPinInput(Consumer<String> onPinInput);

  public LoginPlace setEntity(LoginEntity entity);

  void applyRawKey(Key key);

  public void clear();

  void paste();

  public void copy();

}
