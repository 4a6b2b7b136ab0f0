/**
 * Not integrated, so left out of components.xml.
 * @integrated false
 * @class bear.old.Legacy
 */
bear.old.Legacy = function () {};
