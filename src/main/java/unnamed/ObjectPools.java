/*
 * Holds seven lists of scene objects by kind, each add method skipping an object already in its
 * list. Only trees and signs can have single objects removed; clear empties and then drops every
 * list, after which add methods throw NullPointerException and getters return null, so a cleared
 * instance cannot be reused.
 */
package unnamed;

import com.lannolor.deathrace.Navigable;
import com.lannolor.deathrace.RaceResult;
import com.lannolor.deathrace.RaceScene;

public final class ObjectPools
{
  private ObjectVector tiles;
  private ObjectVector decals;
  private ObjectVector trees;
  private ObjectVector cars;
  private ObjectVector signs;
  private ObjectVector lights;
  private ObjectVector particles;


  public ObjectPools()
  {
    tiles =  new ObjectVector(5);
    decals =  new ObjectVector(5);
    trees =  new ObjectVector(10);
    cars =  new ObjectVector(5);
    signs =  new ObjectVector(5);
    lights =  new ObjectVector(5);
    particles =  new ObjectVector(5);
  }

  /**
   * Lists are emptied before being dropped, so any caller still holding one through a getter sees
   * it empty.
   */
  public final void clear()
  {
    tiles.removeAllElements();
    decals.removeAllElements();
    trees.removeAllElements();
    cars.removeAllElements();
    signs.removeAllElements();
    lights.removeAllElements();
    particles.removeAllElements();
    tiles = null;
    decals = null;
    trees = null;
    cars = null;
    signs = null;
    lights = null;
    particles = null;
  }

  public final void addTile( Tile tile )
  {
    if ( !tiles.contains( tile ))  { tiles.addElement(  tile ); }
  }

  /**
   * Decals take the same Tile type as tiles but live in their own list, so one tile can be in
   * both.
   */
  public final void addDecal( Tile decal )
  {
    if ( !decals.contains( decal ))  { decals.addElement(  decal ); }
  }

  public final void addTree( RaceScene tree )
  {
    if ( !trees.contains( tree ))  { trees.addElement(  tree ); }
  }

  public final void addParticle( LayerStack particle )
  {
     if ( !particles.contains( particle ))  { particles.addElement(  particle ); }
  }

  public final void addCar(  RaceResult car )
  {
    if ( !cars.contains( car ))  { cars.addElement(  car ); }
  }

  public final void addSign(  Navigable sign )
  {
    if ( !signs.contains( sign ))  { signs.addElement(  sign ); }
  }

  public final void addLight( AnimatedSprite lamp )
  {
    if ( !lights.contains( lamp ))  { lights.addElement(  lamp ); }
  }

  public final void removeTree( RaceScene criteria )
  {
    // Removing an object that is not listed does nothing.
    if ( trees.contains( criteria ))  { trees.removeElement( criteria ); }
  }

  public final void removeSign( Navigable criteria )
  {
    if ( signs.contains( criteria ))  { signs.removeElement( criteria ); }
  }

  /**
   * Getters return the live lists, so changes made by callers show up in the pools.
   */
  public final ObjectVector getTiles()
  {
    return tiles;
  }

  public final ObjectVector getDecals()
  {
    return decals;
  }

  public final ObjectVector getTrees()
  {
    return trees;
  }

  public final ObjectVector getCars()
  {
    return cars;
  }

  public final ObjectVector getSigns()
  {
    return signs;
  }

  public final ObjectVector getLights()
  {
    return lights;
  }

  public final ObjectVector getParticles()
  {
    return particles;
  }

}
