/**
 * @integrated TRUE
 * @class bear.form.Field
 */
bear.form.Field = function () {};
