// The scripts that the pages' HTML (built in mellevex.*) calls.

// a popup window with the page
function jsPopup(url, name, resizable, scrollbars) {
  window.open(url, name || 'popup', 'width=500,height=300,resizable=' + (resizable ? 'yes' : 'no')
      + ',scrollbars=' + (scrollbars ? 'yes' : 'no'));
}

// the message being edited (form messageForm) as it will show, in a popup
function doPreview() {
  var form = document.forms['messageForm'];
  window.open('', 'preview', 'width=600,height=400,resizable=yes,scrollbars=yes');
  form.elements['cOper'].value = 'preview';
  form.target = 'preview';
  form.submit();
  form.target = '';
  form.elements['cOper'].value = 'save';
}

// an edit field qe_<name>; a quick-edit select (selectQE) saves its form as soon as a value is chosen
function registerInput(name, kind) {
  var field = document.getElementsByName('qe_' + name)[0];
  if (field && kind == 'selectQE') field.onchange = function () { field.form.submit(); };
}

// the rights editor: the checkbox of a right is ur_<right>, with a trailing _ for a lower-case right
var rightsDependencies = {};
var rightsImplications = {};
var rightsForced = {};

function rightBox(right) {
  if (right.charAt(0) == '!') right = right.substring(1);
  return document.getElementById('ur_' + right + (right == right.toUpperCase() ? '' : '_'));
}

// the rights nested under a right: fixed while it is checked (while it is unchecked for '!right')
function addRightsDependencies(right, children) { rightsDependencies[right] = children; }

// checking the right checks these ('!x': unchecks x)
function addRightsImplications(right, rights) { rightsImplications[right] = rights; }

// a right the installation forces on or off: fixed
function forceRight(right, on) {
  rightsForced[right] = true;
  var box = rightBox(right);
  if (box) { box.checked = on; box.disabled = true; }
}

function update(right, init) {
  var box = rightBox(right);
  if (!box) return;
  var implied = rightsImplications[right];
  if (implied && box.checked && !init) {
    for (var i = 0; i < implied.length; i++) {
      var other = rightBox(implied[i]);
      if (other && !rightsForced[implied[i].replace('!', '')]) {
        other.checked = implied[i].charAt(0) != '!';
        update(implied[i].replace('!', ''));
      }
    }
  }
  var keys = [right, '!' + right];
  for (var k = 0; k < keys.length; k++) {
    var children = rightsDependencies[keys[k]];
    if (!children) continue;
    var fixed = keys[k].charAt(0) == '!' ? !box.checked : box.checked;
    for (var j = 0; j < children.length; j++) {
      var child = rightBox(children[j]);
      if (!child || rightsForced[children[j].replace('!', '')]) continue;
      if (fixed) child.checked = children[j].charAt(0) != '!';
      child.disabled = fixed;
    }
  }
}

// fixed boxes are disabled and a disabled box is not posted: enable the ones not forced before the form is sent
function enableRights(form) {
  for (var i = 0; i < form.elements.length; i++) {
    var e = form.elements[i];
    if (e.type == 'checkbox' && !rightsForced[e.value]) e.disabled = false;
  }
}

// the list actions' forms (DcAction and its actions): the element of the id
function getelementbyid(id) { return document.getElementById(id); }

// a number field (the fax number): digits and the editing keys only
function checkForAmount(event, name) { return event.key.length > 1 || /[0-9]/.test(event.key); }

// the configure link of an action in the UsersLists table (IMTypeac): the owner comes URL-encoded twice, the key as
// "Configure+<action>"
function Oper_(user, list, oper) {
  location.href = '/cases/listop.jsp?cUser=' + decodeURIComponent(user) + '&cList=' + encodeURIComponent(list) + '&cOper=' + oper;
}
