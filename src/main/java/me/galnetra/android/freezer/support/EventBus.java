package me.galnetra.android.freezer.support;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * App-wide event bus: a posted event reaches every current subscriber of its type.
 */
public class EventBus {

  private static final EventBus INSTANCE = new EventBus();

  /**
   * Serialized so posts from several threads reach subscribers one at a time; a PublishSubject
   * replays nothing, so events posted before subscribing are lost.
   */
  private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

  public static EventBus getInstance() {
    return INSTANCE;
  }

  public void post(Object event) {
    bus.onNext(event);
  }

  public <T> Observable<T> toObservable(Class<T> eventType) {
    return bus.ofType(eventType);
  }
}
